package com.valbevan.imported.httpclient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Case-insensitive strings beyond Latin-1.
 */
public class CIStringTest {

    @Test
    public void nonLatinLettersHashWithoutRegardToCase() {
        CIString upper = new CIString("\u0416\u0410");
        CIString lower = new CIString("\u0436\u0430");
        assertEquals(upper, lower);
        assertEquals(upper.hashCode(), lower.hashCode());
    }
}
