package com.valbevan.fusionreactor.plugin.amf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the request input stream: every byte read by the application passes through unchanged,
 * and the first bytes (up to the configured buffer size) are copied into a buffer that is handed
 * to the stream processor as one input message when the stream is finished. A body larger than
 * the buffer is handed over, marked truncated, as soon as the buffer is full; the rest is not
 * kept.
 */
public class InterposerInputStream extends InputStream {

    private final InputStream is;
    private AMFStreamProcessor amfsp;

    private byte[] buffer;
    /**
     * Next free position in the buffer; -1 once the buffer has been handed over full.
     */
    private int ptr = 0;
    private long start;

    public InterposerInputStream(InputStream inputStream, AMFStreamProcessor amfsp) {
        this.is = inputStream;
        this.amfsp = amfsp;
        this.buffer = new byte[amfsp.getConfiguration().getBufferSize()];
        this.start = System.currentTimeMillis();
    }

    public int read() throws IOException {
        int b = is.read();
        if (b != -1) {
            record(b);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = is.read(b, off, len);
        for (int i = 0; i < n; i++) {
            record(b[off + i]);
        }
        return n;
    }

    /**
     * Skipped bytes are not seen by the dissector.
     */
    public long skip(long n) throws IOException {
        return is.skip(n);
    }

    public int available() throws IOException {
        return is.available();
    }

    public void close() throws IOException {
        is.close();
    }

    private void record(int b) {
        if (ptr < 0 || buffer == null) {
            return;
        }
        buffer[ptr++] = (byte) b;
        if (ptr == buffer.length) {
            commit(true);
            ptr = -1;
        }
    }

    private void commit(boolean truncated) {
        // only bother to hand over a buffer that holds some bytes
        if (ptr > 0) {
            this.amfsp.bufferComplete(AMFStreamProcessor.IN,
                    new BufferWrapper(buffer, truncated, start, System.currentTimeMillis(), ptr, -1));
        }
    }

    /**
     * Hands over what was read so far (if it was not handed over full already) and stops
     * recording.
     */
    public void finish() {
        if (buffer != null) {
            commit(false);
        }
        buffer = null;
    }

    public int hashCode() {
        return is.hashCode();
    }

    public String toString() {
        return is.toString();
    }
}
