/*
 * Wraps an OutputStream, collecting written bytes in a fixed-size buffer and recording byte
 * counts, flush counts and timestamps in a StreamData. Writes go through enqueue, which stamps the
 * first-byte time and pushes a full buffer; push writes to the wrapped stream and marks the data
 * unflushed. With crash-protection buffering on, the wrapped stream is only flushed while total
 * output is under lastFlushSize. release clears the StreamData, so it must be the last call.
 */
package com.valbevan.fusionreactor.trackedstream;

import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedStream extends OutputStream
        implements StreamDataProvider
{
    private long                dataRate         = -1;

    private OutputStream        wrappedStream;
    private byte[]              buffer;
    private int                 bufferedBytes    = 0;

    public static final int     RATE_MAX         = -1;

    /**
     * Volatile so another thread reading getStreamData sees the reference as set here or cleared
     * by release.
     */
    private volatile StreamData sdata;

    /**
     * Limit on sdata.nWritten below which flushes still reach the wrapped stream when cpBuffering
     * is on.
     */
    private int                 lastFlushSize    = 0;
    private boolean             cpBuffering      = false;
    private boolean             isClosed         = false;

    /**
     * Goes false when push writes bytes the wrapped stream has not yet been asked to flush.
     */
    private boolean             isFlushed        = true;

    public TrackedStream(long dataRate, int bufferSize, OutputStream wrappedStream)
    {
        this.sdata = new StreamData();
        this.sdata.dtsOpenTime = System.currentTimeMillis();
        this.dataRate = dataRate;
        this.sdata.bufferSize = bufferSize;

        this.wrappedStream = wrappedStream;

        // setup sizes the buffer from sdata.bufferSize, so that must be set first; with bufferSize
        // 0 the first enqueue throws ArrayIndexOutOfBoundsException.
        setup();

        // If a read throws, values already assigned stay; lastFlushSize left at 0 with cpBuffering
        // true means no flush reaches the wrapped stream.
        try
        {
            this.cpBuffering = FusionReactor.configuration.getBooleanValue("crashprotection.buffering.active", false);
            this.lastFlushSize = FusionReactor.configuration.getIntValue("crashprotection.buffering.lastflushsize", 32000);
        }
        catch (Exception e)
        {
            // keep the defaults if the configuration can't be read
        }
    }

    public StreamData getStreamData()
    {
        return this.sdata;
    }

    public void release()
    {
        // in case there wasnt a close, do a final set of the 'end' time.
        this.sdata.dtsCloseTime = System.currentTimeMillis();
        // After this, write, and close once it passes its flush step, throw NullPointerException
        // on sdata.
        this.sdata = null;
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        // Each byte goes through enqueue; with len 20 and bufferSize 8, two pushes of 8 happen and
        // 4 bytes stay buffered.
        for (int i = 0; i < len; i++)
        {
            this.enqueue(b[off + i]);
        }
    }

    public void write(byte b[]) throws IOException
    {
        this.write(b, 0, b.length);
    }

    public void write(int b) throws IOException
    {
        this.enqueue(b);
    }

    public OutputStream getWrappedStream()
    {
        return this.wrappedStream;
    }

    public void close() throws IOException
    {
        // Flushes only when data is pending, closes the wrapped stream even if that throws, and
        // sets isClosed even if closing throws; the close time is stamped only when both succeed.
        try
        {
            // flush() if contents havent already been flushed.
            internalFlush();
        }
        finally
        {
            try
            {
                wrappedStream.close();
            }
            finally
            {
                // mark as closed even if closing the wrapped stream failed.
                isClosed = true;
            }
        }

        this.sdata.dtsCloseTime = System.currentTimeMillis();
    }

    public void flush() throws IOException
    {
        push();

        // With limit 32000, a flush after 40000 bytes still pushes them but leaves isFlushed false
        // and the flush count unchanged.
        if (this.cpBuffering)
        {
            if (sdata.nWritten < this.lastFlushSize)
            {
                wrappedStream.flush();
                this.sdata.flushes++;
                setFlushed(true);
                if (sdata.nWritten > 0)
                    sdata.dtsLastByte = System.currentTimeMillis();
            }
        }
        else
        {
            wrappedStream.flush();
            this.sdata.flushes++;
            setFlushed(true);
            if (sdata.nWritten > 0)
                sdata.dtsLastByte = System.currentTimeMillis();
        }
    }

    /**
     * Like flush, but does nothing when nothing is pending and does not add to sdata.flushes.
     */
    private void internalFlush() throws IOException
    {
        if (!isFlushed())
        {
            try
            {
                push();

                if (this.cpBuffering)
                {
                    if (sdata.nWritten < this.lastFlushSize)
                    {
                        wrappedStream.flush();
                        setFlushed(true);
                        if (sdata.nWritten > 0)
                            sdata.dtsLastByte = System.currentTimeMillis();
                    }
                }
                else
                {
                    wrappedStream.flush();
                    setFlushed(true);
                    if (sdata.nWritten > 0)
                        sdata.dtsLastByte = System.currentTimeMillis();
                }
            }
            catch (IOException e1)
            {
                // pass the flush issue on to the caller; close() still proceeds
                // with the close of the stream through its finally block.
                throw e1;
            }
        }
    }

    /** Write the buffered bytes to the underlying stream. */
    public void push() throws IOException
    {
        if (bufferedBytes > 0)
        {
            // nWritten grows only after the wrapped write returns, so a failing write leaves the
            // buffer and count as they were.
            this.wrappedStream.write(buffer, 0, bufferedBytes);
            this.sdata.nWritten += bufferedBytes;
            this.sdata.dtsLastByte = System.currentTimeMillis();
            resetBufferedBytes();
            setFlushed(false);
        }
    }

    private void setup()
    {
        buffer = new byte[sdata.bufferSize];
        this.isClosed = false;
        this.sdata.nWritten = 0;
        this.sdata.dtsFirstByte = -1;
        this.sdata.dtsLastByte = -1;
        this.sdata.dtsCloseTime = -1;
    }

    public void enqueue(int b) throws IOException
    {
        // record when the first byte arrives
        if (this.sdata.dtsFirstByte == -1)
            this.sdata.dtsFirstByte = System.currentTimeMillis();

        // A full buffer is pushed only when the next byte arrives, so bufferSize bytes can wait
        // until the next write, flush or close.
        if (bufferedBytes == this.sdata.bufferSize)
        {
            push();
        }
        buffer[bufferedBytes++] = (byte) b;
    }

    public void finish() throws IOException
    {
        // Dropping cpBuffering lets this last flush reach the wrapped stream regardless of
        // lastFlushSize.
        this.cpBuffering = false;
        if (!isClosed)
            internalFlush();
    }

    private void setFlushed(boolean isFlushed)
    {
        this.isFlushed = isFlushed;
    }

    private boolean isFlushed()
    {
        return (bufferedBytes == 0 && isFlushed);
    }

    private void resetBufferedBytes()
    {
        bufferedBytes = 0;
    }
}
