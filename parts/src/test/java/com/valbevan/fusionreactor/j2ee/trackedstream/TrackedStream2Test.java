package com.valbevan.fusionreactor.j2ee.trackedstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The response stream that measures what a request writes: once the request's transaction has taken its figures
 * (release), the application may still flush and close the stream, and that must reach the container's stream.
 */
public class TrackedStream2Test {

    @Test
    public void flushAndCloseAfterReleaseReachTheWrappedStream() throws IOException {
        final boolean[] flushedAndClosed = new boolean[2];
        ByteArrayOutputStream container = new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushedAndClosed[0] = true;
            }

            @Override
            public void close() {
                flushedAndClosed[1] = true;
            }
        };
        TrackedStream2 stream = new TrackedStream2(container);
        stream.write("hello".getBytes("US-ASCII"));
        StreamData data = stream.getStreamData();
        stream.release();

        stream.flush();
        stream.close();

        assertEquals("hello", container.toString("US-ASCII"));
        assertTrue("flushed", flushedAndClosed[0]);
        assertTrue("closed", flushedAndClosed[1]);
        assertEquals(5, data.nWritten);
    }
}
