/*
 * Converts a byte array to uppercase hex text, two characters per byte, high nibble first.
 */
package com.e1c.player;

public class PUtilities {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    public static String byteArray2HexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes byte -1 read as 255, so it prints as FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

}
