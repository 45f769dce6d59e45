/*
 * Integer result codes for the player: zero means success, and the other values separate
 * unexpected, unsupported, format and I/O failures.
 */
package com.e1c.player;

public class PError {
    public static final int PVKE_OK = 0;
    public static final int PVKE_UNEXPECTED = 1;
    public static final int PVKE_UNSUPPORTED = 2;
    public static final int PVKE_FORMAT = 100;
    public static final int PVKE_FORMAT_APP = 150;
    public static final int PVKE_IO = 200;
    public static final int PVKE_IO_APP = 250;
}
