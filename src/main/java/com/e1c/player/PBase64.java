package com.e1c.player;

import android.util.Base64;

/**
 * Base64 of the add-in's data, handed on to android.util.Base64.
 */
public class PBase64 {
    /**
     * With lineBreaks false the result is one line with no line breaks.
     */
    public static String encodeToString(byte[] data, boolean lineBreaks) {
        return Base64.encodeToString(data, lineBreaks ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
