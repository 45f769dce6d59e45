/*
 * Checks, under Robolectric, how PParameters reads parameters from XML and from
 * semicolon-separated lists, how PValue falls back to supplied defaults on empty or unparsable
 * text, and how PUtilities formats bytes as hex.
 */
package com.e1c.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void fromXmlDecodesBase64AndDropsEmptyText() {
        // The name " a " and the value "  1 " are read trimmed, the base64 body is decoded, and an
        // empty body adds no parameter.
        PParameters p = PParameters.fromXML("<Parameters><parameter name=\" a \">  1 </parameter>"
                + "<parameter name=\"b\" data_encoding=\"base64\">aGk=</parameter>"
                + "<parameter name=\"empty\"></parameter></Parameters>");

        assertEquals("1", p.getValue("a").toStringVal());
        assertEquals("hi", p.getValue("b").toStringVal());
        assertFalse(p.hasParameter("empty"));
    }

    @Test
    public void fromXmlWithWrongRootOrWhitespaceGivesEmptySet() {
        assertFalse(PParameters.fromXML("<params><parameter name=\"a\">1</parameter></params>").hasParameter("a"));
        // Even with a lowercase root, whitespace text before the first parameter yields no
        // parameters.
        assertFalse(PParameters.fromXML("<parameters> <parameter name=\"a\">1</parameter></parameters>").hasParameter("a"));
    }

    @Test
    public void fromStringListDocumentedCases() {
        // "c=" is dropped for its empty value, "=x" is kept under an empty name, and "d=e=f" keeps
        // only "e".
        PParameters p = PParameters.fromStringList("a=1; b = 2;c=;=x;d=e=f");

        assertEquals("1", p.getValue("a").toStringVal());
        assertEquals("2", p.getValue("b").toStringVal());
        assertFalse(p.hasParameter("c"));
        assertEquals("x", p.getValue("").toStringVal());
        assertEquals("e", p.getValue("d").toStringVal());
    }

    @Test
    public void valueFallsBackToDefaults() {
        // The empty value gives default 7, "ff" in radix 16 gives 255, and "x" falls back to -1.
        assertEquals(7, new PValue().toInt(10, 7));
        assertEquals(255, new PValue("ff").toInt(16, 0));
        assertEquals(-1L, new PValue("x").toLong(10, -1L));
        assertEquals(2.5, new PValue(" 2.5 ").toDouble(), 0);
        // A missing name yields an empty value rather than null.
        assertTrue(new PParameters().getValue("none").toStringVal().isEmpty());
    }

    @Test
    public void hexStringDropsSignExtension() {
        // Each byte becomes two uppercase digits of its unsigned value, so -1 gives FF and -128
        // gives 80.
        assertEquals("00FF7F80", PUtilities.byteArray2HexString(new byte[] {0, -1, 127, -128}));
    }
}
