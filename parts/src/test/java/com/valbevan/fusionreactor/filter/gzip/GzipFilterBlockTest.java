package com.valbevan.fusionreactor.filter.gzip;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GzipFilterBlockTest {

    @Test
    public void urlFilterWithParametersMatchesRequestWithoutQueryString() {
        GzipFilterBlock block = new GzipFilterBlock("/a.jsp", false, false, true);
        assertTrue(block.matchesUrlFilter("/a.jsp", null, "example.com"));
    }
}
