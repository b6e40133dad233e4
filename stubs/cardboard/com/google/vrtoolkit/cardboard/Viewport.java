package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's Viewport, handed to onFinishFrame. Nothing here reads it.
 */
public class Viewport {
}
