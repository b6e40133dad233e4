/*
 * Single-character command codes that mark the type of each text message exchanged over the
 * Bluetooth link.
 */
package com.torvatra.GForceVR;

public class Constants {

    public final static char COMMAND_CONNECTED = 'C';
    public final static char COMMAND_SCORE = 'S';
    public final static char COMMAND_THROTTLE = 'T';
    public final static char COMMAND_GEAR = 'G';
    public final static char COMMAND_DAY = 'D';
}
