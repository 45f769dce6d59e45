/*
 * Describes one requested intent extra by its key and a numeric type code, as parsed from the
 * fields parameter of open; the wrapper reads a value only for TYPE_STRING.
 */
package com.e1c.piodevice;

public class PBroadcastReceaverDataField {
    String m_Name = "";
    int m_Type = TYPE_VOID;

    public final static int TYPE_VOID = 0;
    public final static int TYPE_BOOL = 1;
    public final static int TYPE_BYTE = 2;
    public final static int  TYPE_CHAR = 3;
    public final static int TYPE_SHORT = 4;
    public final static int TYPE_INT = 5;
    public final static int TYPE_LONG = 6;
    public final static int TYPE_REAL = 7;
    public final static int TYPE_DOUBLE = 8;
    public final static int TYPE_STRING = 9;
    /**
     * Its value, 65536, lies outside the 0–9 range used by the scalar type codes.
     */
    public final static int TYPE_ARRAY = 65536;

    public PBroadcastReceaverDataField(String name, int type) {
        m_Name = name;
        m_Type = type;
    }

    public String name(){
        return m_Name;
    }

    public int type(){
        return m_Type;
    }

}
