package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import static org.junit.Assert.assertEquals;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The content filter's regex stream with patterns that can match empty text.
 */
public class FusionReactorStringFilterRegexResponseStreamTest {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    private final ServletOutputStream container = new ServletOutputStream() {
        public void write(int b) {
            sent.write(b);
        }

        public boolean isReady() {
            return true;
        }

        public void setWriteListener(WriteListener writeListener) {
        }
    };

    @Test(timeout = 10000)
    public void patternMatchingEmptyTextWithEveryMatchReplacedStillFlushes() throws Exception {
        FusionReactorStringFilterRegexResponseStream stream =
            new FusionReactorStringFilterRegexResponseStream(container, "x*", "-", false, "UTF-8");
        stream.write("axxb".getBytes("UTF-8"));
        stream.flush();
        assertEquals("a-b", sent.toString("UTF-8"));
    }

    @Test(timeout = 10000)
    public void lookaheadWithOnceOnlyInsertsBeforeTheTag() throws Exception {
        FusionReactorStringFilterRegexResponseStream stream =
            new FusionReactorStringFilterRegexResponseStream(container, "(?=</body>)", "<p>x</p>", true, "UTF-8");
        stream.write("<body>hi</body>".getBytes("UTF-8"));
        stream.close();
        assertEquals("<body>hi<p>x</p></body>", sent.toString("UTF-8"));
    }
}
