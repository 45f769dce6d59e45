/*
 * Holds a string and parses it as int, long or double on demand, returning a default whenever
 * parsing throws.
 */
package com.e1c.player;

public class PValue {
    private String m_value = "";

    public PValue() {
    }

    public PValue(String value) {
        m_value = value;
    }

    public String toStringVal() {
        return m_value;
    }

    public int toInt(int radix, int default_int) {
        int res = default_int;
        try {
            // Strict parse: text such as 12.5 or 3000000000 fails here and returns the default.
            res = Integer.parseInt(m_value, radix);
        } catch (Exception e) {
            // value of res will return default value
        }
        return res;
    }

    public int toInt() {
        return toInt(10, 0);
    }

    public long toLong(int radix, long default_int) {
        long res = default_int;
        try {
            res = Long.parseLong(m_value, radix);
        } catch (Exception e) {
            // value of res will return default value
        }
        return res;
    }

    public long toLong() {
        return toLong(10, 0L);
    }

    public double toDouble(double default_int) {
        double res = default_int;
        // Unlike the integer parsers, this one trims surrounding spaces, so " 2.5" yields 2.5.
        try {
            res = Double.parseDouble(m_value);
        } catch (Exception e) {
            // value of res will return default value
        }
        return res;
    }

    public double toDouble() {
        // The default is 0.0, so unparsable text cannot be told apart from a real zero.
        return toDouble(0);
    }
}
