package com.valbevan.fusionreactor.trackedstream;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The response stream of the soft-kill filter: the bytes it still holds at close must reach the wrapped stream.
 */
public class TrackedStreamTest {

    @Test
    public void closeReportsAFailedFinalWrite() throws IOException {
        final boolean[] closed = new boolean[1];
        TrackedStream stream = new TrackedStream(TrackedStream.RATE_MAX, 16, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        });
        stream.write("hello".getBytes("US-ASCII"));
        try {
            stream.close();
            fail("the lost bytes are not reported");
        } catch (IOException expected) {
            // the caller learns that the output did not complete
        }
        assertTrue("closed", closed[0]);
    }
}
