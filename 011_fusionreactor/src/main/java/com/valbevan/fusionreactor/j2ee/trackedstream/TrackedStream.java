/*
 * Buffers bytes written to another output stream and records size and timing figures in a
 * StreamData object. Each byte passes through enqueue into a fixed array, and push writes that
 * array to the wrapped stream when it is full or when a flush runs, adding to the written count
 * and the last-byte time. With crash-protection buffering on, the wrapped stream is flushed only
 * while the total written stays below a configured threshold. finish turns that mode off and
 * flushes anything left, and close flushes and then closes the wrapped stream. release stamps the
 * close time and drops the StreamData reference, so it belongs after the last write, flush or
 * close.
 */
package com.valbevan.fusionreactor.j2ee.trackedstream;

import com.valbevan.fusionreactor.api.FRAPI;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedStream extends OutputStream implements StreamDataProvider
{
	private long dataRate = -1L;

	private OutputStream wrappedStream;
	/**
	 * Sized from bufferSize in setup. bufferedBytes counts how many leading entries hold data that
	 * has not yet been pushed.
	 */
	private byte[] buffer;
	private int bufferedBytes = 0;
	public static final int RATE_MAX = -1;
	private volatile StreamData sdata;
	/**
	 * When cpBuffering is on, flushes reach the wrapped stream only while the total bytes written
	 * stays below this many. The configured default is 32000.
	 */
	private int lastFlushSize = 0;
	private boolean cpBuffering = false;
	private boolean isClosed = false;
    /**
     * True when the last pushed data has already been flushed downstream. It starts true so that
     * closing an unused stream does no flush.
     */
    private boolean isFlushed = true;

	public TrackedStream(long dataRate, int bufferSize, OutputStream wrappedStream)
	{
		sdata = new StreamData();
		sdata.dtsOpenTime = System.currentTimeMillis();
		this.dataRate = dataRate;

		sdata.bufferSize = bufferSize;
		this.wrappedStream = wrappedStream;
		setup();
		// Configuration failures are ignored. If the first read throws, buffering stays off.
		try
		{
			cpBuffering = FRAPI.getInstance().getRunningConfiguration().getBooleanValue("crashprotection.buffering.active", false);
			lastFlushSize = FRAPI.getInstance().getRunningConfiguration().getIntValue("crashprotection.buffering.lastflushsize", 32 * 1000);
		}
		catch (Exception e)
		{

		}
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.j2ee.trackedstream.StreamDataProvider#getStreamData()
	 */
	@Override
    public StreamData getStreamData()
	{
		return sdata;
	}

	/* (non-Javadoc)
	 * @see com.valbevan.fusionreactor.j2ee.trackedstream.StreamDataProvider#release()
	 */
	@Override
    public void release()
	{
		sdata.dtsCloseTime = System.currentTimeMillis();
		sdata = null;
	}

	@Override
    public void write(byte[] b, int off, int len) throws IOException
	{
		// Goes byte by byte through enqueue so that each byte gets the buffer-full check.
		for (int i = 0; i < len; i++)
		{
			enqueue(b[off + i]);
		}
	}

	@Override
    public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
    public void write(int b) throws IOException
	{
		enqueue(b);
	}

	public OutputStream getWrappedStream()
	{
		return wrappedStream;
	}
	
	@Override
    public void close() throws IOException
	{
		// The nested finally blocks close the wrapped stream even if flushing throws, and set
		// isClosed even if that close throws.
		try
		{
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
				isClosed = true;
			}
		}

		// Reached only when flushing and closing both succeed, so the close time is recorded only
		// on success.
		sdata.dtsCloseTime = System.currentTimeMillis();
	}

	@Override
    public void flush() throws IOException
	{
		push();

		// Example: with lastFlushSize 32000 and 40000 bytes written, flush still pushes the
		// buffered bytes but neither flushes the wrapped stream nor counts a flush, and isFlushed
		// stays false.
		if (cpBuffering)
		{
			if (sdata.nWritten < lastFlushSize)
			{
				wrappedStream.flush();
				sdata.flushes++;
	            setFlushed(true);
				if (sdata.nWritten > 0)
				{
					sdata.dtsLastByte = System.currentTimeMillis();
				}
			}
		}
		else
		{
			wrappedStream.flush();
			sdata.flushes++;
            setFlushed(true);
			if (sdata.nWritten > 0)
			{
				sdata.dtsLastByte = System.currentTimeMillis();
			}
		}

	}

	private void internalFlush() throws IOException
	{
	    // Skipped when nothing is buffered and the last push was already flushed. Errors are
	    // passed on; close still closes the wrapped stream in its finally block.
	    if(!isFlushed())
	    {    
		    try
	    	{
		        push();
	        
				// Applies the same threshold rule as flush, but does not count flushes. finish
				// clears cpBuffering first, so on that path the flush always happens.
				if (cpBuffering)
				{
					if (sdata.nWritten < lastFlushSize)
					{
						wrappedStream.flush();
		                setFlushed(true);
						if (sdata.nWritten > 0)
						{
							sdata.dtsLastByte = System.currentTimeMillis();
						}
					}
				}
				else
				{
					wrappedStream.flush();
		            setFlushed(true);
					if (sdata.nWritten > 0)
					{
						sdata.dtsLastByte = System.currentTimeMillis();
					}
				}
	    	}
	        catch(IOException e)
	        {
	        	throw e;
	        }
	    }
	}

	/**
	 * Writes whatever is buffered and marks the stream as unflushed. With an empty buffer it does
	 * nothing, so repeated calls are harmless.
	 */
	public void push() throws IOException
	{
		if (bufferedBytes > 0)
		{
			wrappedStream.write(buffer, 0, bufferedBytes);
			sdata.nWritten += bufferedBytes;
			sdata.dtsLastByte = System.currentTimeMillis();
			resetBufferedBytes();
			setFlushed(false);
		}
	}

	private void setup()
	{
		// A value of -1 in the time fields means that event has not happened yet.
		buffer = new byte[sdata.bufferSize];
		isClosed = false;
		sdata.nWritten = 0L;
		sdata.dtsFirstByte = -1L;
		sdata.dtsLastByte = -1L;
		sdata.dtsCloseTime = -1L;
	}

	/**
	 * Example with bufferSize 4: the fifth byte first pushes the four buffered bytes, then is
	 * stored at index 0.
	 */
	public void enqueue(int b) throws IOException
	{
		if(sdata.dtsFirstByte == -1L)
		{
			sdata.dtsFirstByte = System.currentTimeMillis();
		}
		
		if (bufferedBytes == sdata.bufferSize)
		{
			push();
		}

		buffer[bufferedBytes++] = (byte)b;
	}

	/**
	 * Turning off cpBuffering before flushing makes the final data reach the wrapped stream
	 * whatever the threshold. The flush is skipped once the stream is closed.
	 */
	public void finish() throws IOException
	{
		cpBuffering = false;
		if(!isClosed)
		{
			internalFlush();
		}
	}
    
    private void setFlushed(boolean isFlushed)
    {
        this.isFlushed = isFlushed;
    }
    
    /**
     * Counts as flushed only when nothing is buffered and the last pushed data was flushed.
     */
    private boolean isFlushed()
    {
        return (bufferedBytes == 0 && isFlushed);
    }
	
	private void resetBufferedBytes()
	{
		bufferedBytes = 0;
    }

}
