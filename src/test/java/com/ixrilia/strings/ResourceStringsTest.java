package com.ixrilia.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The library's texts, read from /zc-en-US.txt, with %0 standing for the first argument. */
public class ResourceStringsTest {
    @Test
    public void formatPutsTheArgumentInPlaceOfPercentZero() {
        ResourceStrings rs = ResourceStrings.getInstance();
        assertEquals("Connecting to Ixrilia JS1 D...", rs.format(10, new String[] {"Ixrilia JS1 D"}));
        assertEquals("Disconnected from 50% pad.", rs.format(14, new String[] {"50% pad"}));
        assertEquals("Ixrilia controller", rs.getString(0));
        assertNull(rs.getString(28));
    }
}
