/*
 * Buffers the bytes written to it and passes them to a wrapped stream in blocks, recording open,
 * first-byte, last-byte and close times plus byte and flush counts in a StreamData. Bytes collect
 * in a fixed array until it fills or the stream is flushed, and push then writes them on. With
 * crash-protection buffering on, flushes reach the wrapped stream only while fewer than
 * lastFlushSize bytes have been written; finish turns this off and does a final flush. release
 * clears the StreamData, so it must be the last call.
 */
package com.valbevan.fusionreactor.j2ee.trackedstream;

import com.valbevan.fusionreactor.api.FRAPI;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedStream extends OutputStream implements StreamDataProvider {

    private long dataRate = -1; // set to RATE_MAX /-1 for max data rate
    private OutputStream wrappedStream;
    private byte[] buffer;
    private int bufferedBytes = 0;
    public final static int RATE_MAX = -1;
    private volatile StreamData sdata;
    private int lastFlushSize = 0;
    private boolean cpBuffering = false;
    private boolean isClosed = false;
    private boolean isFlushed = true;

    public TrackedStream(long dataRate, int bufferSize,
            OutputStream wrappedStream) {
        this.sdata = new StreamData();
        sdata.dtsOpenTime = System.currentTimeMillis();
        this.dataRate = dataRate;
        sdata.bufferSize = bufferSize;
        this.wrappedStream = wrappedStream;
        // Must run after bufferSize is stored, since setup sizes the buffer from it.
        setup();
        // If reading the running configuration throws, cpBuffering stays false and lastFlushSize
        // stays 0.
        try {
            this.cpBuffering = FRAPI.getInstance().getRunningConfiguration()
                    .getBooleanValue("crashprotection.buffering.active", false);
            this.lastFlushSize = FRAPI.getInstance().getRunningConfiguration()
                    .getIntValue("crashprotection.buffering.lastflushsize",
                            32000);
        } catch (Exception e) {
            // ignore
        }
    }

    public StreamData getStreamData() {
        return sdata;
    }

    public void release() {
        sdata.dtsCloseTime = System.currentTimeMillis();
        sdata = null;
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // Each byte goes through enqueue, which handles the first-byte time and pushes a full
        // buffer.
        for (int i = 0; i < len; i++) {
            enqueue(b[off + i]);
        }
    }

    @Override
    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(int b) throws IOException {
        enqueue(b);
    }

    public OutputStream getWrappedStream() {
        return wrappedStream;
    }

    @Override
    public void close() throws IOException {
        try {
            // Buffered bytes are written and flushed before the wrapped stream closes. If the
            // flush throws, the nested finally blocks still close the wrapped stream and mark this
            // one closed, but the close time stays unset.
            internalFlush();
        } finally {
            try {
                this.wrappedStream.close();
            } finally {
                this.isClosed = true;
            }
        }
        sdata.dtsCloseTime = System.currentTimeMillis();
    }

    @Override
    public void flush() throws IOException {
        push();
        if (cpBuffering) {
            // With crash-protection buffering, once the limit is reached (32000 bytes by default)
            // the wrapped stream is not flushed and pushed bytes stay marked unflushed. A later
            // finish or close then flushes them.
            if (sdata.nWritten < lastFlushSize) {
                wrappedStream.flush();
                sdata.flushes++;
                setFlushed(true);
                if (sdata.nWritten > 0)
                    sdata.dtsLastByte = System.currentTimeMillis();
            }
        } else {
            wrappedStream.flush();
            sdata.flushes++;
            setFlushed(true);
            if (sdata.nWritten > 0)
                sdata.dtsLastByte = System.currentTimeMillis();
        }

    }

    /**
     * Works like flush but does not count toward flushes and passes any failure on. It skips
     * entirely when nothing is buffered or unflushed.
     */
    private void internalFlush() throws IOException {
        if (!isFlushed()) {
            try {
                push();
                if (cpBuffering) {
                    if (sdata.nWritten < lastFlushSize) {
                        wrappedStream.flush();
                        setFlushed(true);
                        if (sdata.nWritten > 0)
                            sdata.dtsLastByte = System.currentTimeMillis();
                    }
                } else {
                    wrappedStream.flush();
                    setFlushed(true);
                    if (sdata.nWritten > 0)
                        sdata.dtsLastByte = System.currentTimeMillis();
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }

    public void push() throws IOException {
        if (bufferedBytes > 0) {
            wrappedStream.write(buffer, 0, bufferedBytes);
            // Counters change only after the wrapped write returns, so a failed write leaves the
            // bytes buffered and uncounted.
            sdata.nWritten += bufferedBytes;
            sdata.dtsLastByte = System.currentTimeMillis();
            resetBufferedBytes();
            setFlushed(false);
        }
    }

    private void setup() {
        buffer = new byte[sdata.bufferSize];
        isClosed = false;

        // The following are reset
        sdata.nWritten = 0;
        sdata.dtsFirstByte = StreamData.DATE_UNSET;
        sdata.dtsLastByte = StreamData.DATE_UNSET;
        sdata.dtsCloseTime = StreamData.DATE_UNSET;
    }

    public void enqueue(int b) throws IOException {
        if (sdata.dtsFirstByte == StreamData.DATE_UNSET) {
            sdata.dtsFirstByte = System.currentTimeMillis();
        }
        // A full buffer is pushed before the new byte is stored. Example with bufferSize 4:
        // writing 10 bytes pushes at the 5th and 9th bytes and leaves 2 buffered until a flush. A
        // bufferSize of 0 leaves no slot even after the push.
        if (bufferedBytes == sdata.bufferSize) {
            push();
        }
        buffer[bufferedBytes++] = (byte) b;
    }

    public void finish() throws IOException {
        cpBuffering = false;
        if (!isClosed) {
            internalFlush();
        }
    }

    private void setFlushed(boolean isFlushed) {
        this.isFlushed = isFlushed;
    }

    private boolean isFlushed() {
        // True only when nothing is buffered and no push has happened since the last flush.
        return (bufferedBytes == 0) && isFlushed;
    }

    private void resetBufferedBytes() {
        bufferedBytes = 0;
    }
}
