package com.valbevan.fusionreactor.j2ee.filter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.junit.Test;

/**
 * The content filter's regex stream on bodies longer than its 16K buffer.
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

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void onceOnlyMatchKeepsTheBodyInOrder() throws Exception {
        FusionReactorStringFilterRegexResponseStream stream =
            new FusionReactorStringFilterRegexResponseStream(container, "<head>", "<head><p>x</p>", true, "UTF-8");
        String first = "<head>" + repeat('a', 16384 - 6);
        stream.write(first.getBytes("UTF-8"));
        stream.write("</html>".getBytes("UTF-8"));
        stream.close();
        assertEquals("<head><p>x</p>" + repeat('a', 16384 - 6) + "</html>", sent.toString("UTF-8"));
    }

    @Test
    public void characterCutByTheBufferEndStaysWhole() throws Exception {
        FusionReactorStringFilterRegexResponseStream stream =
            new FusionReactorStringFilterRegexResponseStream(container, "<b>", "<i>", false, "UTF-8");
        // the two bytes of the e-acute fall on both sides of the 16384-byte buffer
        String body = repeat('a', 16383) + "\u00e9<b>x";
        stream.write(body.getBytes("UTF-8"));
        stream.close();
        assertEquals(repeat('a', 16383) + "\u00e9<i>x", sent.toString("UTF-8"));
    }
}
