package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's Eye, handed to onDrawEye. Nothing here reads it.
 */
public class Eye {
}
