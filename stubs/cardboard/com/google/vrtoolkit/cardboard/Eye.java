package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's Eye: which eye a draw call is for.
 */
public class Eye {
    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;

    public Eye(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
