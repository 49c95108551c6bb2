package com.valbevan.fusionreactor.filter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.Test;

/**
 * The core filter's regex stream, closed as the response wrapper's finish closes it.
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

    @Test
    public void closeSendsTheBufferedBody() throws Exception {
        FusionReactorStringFilterRegexResponseStream stream =
            new FusionReactorStringFilterRegexResponseStream(container, "<b>", "<i>", false, "UTF-8");
        stream.write("<html><b>x</html>".getBytes("UTF-8"));
        stream.close();
        assertEquals("<html><i>x</html>", sent.toString("UTF-8"));
    }
}
