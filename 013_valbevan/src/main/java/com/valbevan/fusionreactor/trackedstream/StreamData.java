package com.valbevan.fusionreactor.trackedstream;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/** Simple class that holds the values for the request. */
public class StreamData
{

    /** The date (ms) that the first byte of output was written. */
    long   dtsFirstByte  = -1;

    /** The date (ms) that the last byte of output was written. */
    long   dtsLastByte   = -1;

    /**
     * The date (ms) that the output was finished by the request.
     */
    long   dtsCloseTime  = -1;

    /**
     * The date (ms) that the output stream was opened.
     */
    long   dtsOpenTime   = -1;

    /** Indicates that the either dtsFirstByte or dtsLastByte have not been set. */
    public static final long DATE_UNSET   = -1L;

    /** Indicates that no data has been written to an HTTP request. */
    public static final byte NO_DATA      = -1;

    /** The total number of bytes written for the request. */
    long   nWritten;

    /** The size of the internal cache buffer. */
    int    bufferSize;

    /** The actual number of times the buffer has been flushed. */
    long   flushes;

    /**
     * Returns the total number of bytes written for the request.
     * 
     * @return bytesWritten
     */
    public long getBytesTransffered()
    {
        return nWritten;
    }

    /**
     * Returns the data rate for the request in bytes/millisecond. This is calculated by the total number of bytes written, and
     * the time taken to write the data. The time interval runs from the first byte to the current time while the stream is
     * still open, or to the last byte once it has been closed.
     * 
     * @return bytesPerMillisecond
     */
    public double getBytesPerMillisecond()
    {
        // Both branches divide longs as doubles, so a zero interval yields Infinity or NaN rather
        // than throwing; the ArithmeticException handler is never reached by this arithmetic.
        long interval = 0;

        try
        {
            if (dtsCloseTime == DATE_UNSET)
            {
                long now = System.currentTimeMillis();
                // While open, a first byte written in the current millisecond would give a zero
                // interval, so the clock is nudged forward one ms; e.g. 4096 bytes with first byte
                // at now gives 4096 B/ms.
                if (now == dtsFirstByte)
                    now++;
                // If nothing has been written yet, dtsFirstByte is -1, so the interval spans the
                // whole epoch and the rate is effectively zero.
                interval = now - dtsFirstByte;
                return ((double) nWritten / (double) interval);
            }
            else
            {
                // A closed stream whose first and last byte share a millisecond, or that never
                // wrote anything (both -1), reports -1 instead of a rate.
                if (dtsLastByte == dtsFirstByte)
                    return -1.0d;
                interval = dtsLastByte - dtsFirstByte;
                return ((double) nWritten / (double) interval);
            }
        }
        catch (ArithmeticException ae)
        {
            return 0d;
        }
    }

    /**
     * Returns the ms date stamp that the close() method on the request was called.
     * 
     * @return dtsCloseTime
     */
    public long getDtsCloseTime()
    {
        return this.dtsCloseTime;
    }

    /**
     * Returns the ms date stamp that the first byte was written to the buffer.
     * 
     * @return dtsFirstByte
     */
    public long getDtsFirstByte()
    {
        return this.dtsFirstByte;
    }

    /**
     * Returns the ms date stamp that the last byte was written out.
     * 
     * @return dtsLastByte
     */
    public long getDtsLastByte()
    {
        return this.dtsLastByte;
    }

    /**
     * Returns the date stamp of the original open for this request
     * 
     * @return dtsOpenTime
     */
    public long getDtsOpenTime()
    {
        return dtsOpenTime;
    }

    /**
     * Returns the number of flush operations that <tt>nWritten</tt> bytes were flushed in.
     * 
     * @return flushes
     */
    public long getFlushCount()
    {
        return this.flushes;
    }

    /**
     * Returns whether any output has been written yet.
     */
    public boolean hasStartedOutput()
    {
        return (dtsFirstByte != DATE_UNSET);
    }

    /**
     * Returns the data rate for the request in kilobytes/second.
     * 
     * @see #getBytesPerMillisecond
     * @return KBytesPerSecond
     */
    public double getKBytesPerSecond()
    {
        double bms = getBytesPerMillisecond();
        // Converts B/ms to KB/s: e.g. 2048 B/ms / 1024 * 1000 = 2000 KB/s. A -1 "no rate" result
        // becomes about -0.98 KB/s, not a sentinel.
        return ((bms / 1024d) * 1000d);
    }

    /**
     * Returns the data rate for the request in megabytes/second.
     * 
     * @see #getKBytesPerSecond
     * @return MBytesPerSecond
     */
    public double getMBytesPerSecond()
    {
        return getKBytesPerSecond() / 1024d;
    }

    /**
     * Shared static DecimalFormat; toString calls on different threads share this one instance.
     */
    private static NumberFormat formatter = new DecimalFormat("###,###,###.##");

    /**
     * Returns a String representation of the data transfer for this StreamData
     * 
     * @return stringValue
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Open: " + new Date(dtsOpenTime));
        // Unset timestamps are -1, so an unset value prints as a large negative offset from the
        // open time.
        sb.append(", First Byte: +" + (dtsFirstByte - dtsOpenTime) + "ms");
        sb.append(", Last Byte: +" + (dtsLastByte - dtsOpenTime) + "ms");
        sb.append(", Closed: +" + (dtsCloseTime - dtsOpenTime) + "ms");
        sb.append(", Bytes: " + formatter.format(nWritten));
        // Integer division truncates, so 1,572,863 bytes shows as 1535KB and 1MB.
        sb.append(" (" + formatter.format(nWritten / 1024) + "KB, " + formatter.format((nWritten / 1024) / 1024) + "MB" + ")");
        sb.append(", Data rate: " + formatter.format(getBytesPerMillisecond()) + " B/ms");
        sb.append(" (" + formatter.format(getKBytesPerSecond()) + "KB/s, ");
        sb.append(formatter.format(getMBytesPerSecond()) + "MB/s)");
        sb.append(" Buffer size: " + this.bufferSize + ", flushed " + flushes + " times.");
        return sb.toString();
    }

}
