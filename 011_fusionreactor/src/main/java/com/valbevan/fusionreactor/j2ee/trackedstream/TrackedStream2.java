/*
 * Passes every write straight to the wrapped stream and afterwards updates StreamData counts and
 * times, with no buffering of its own. The last-byte time is refreshed only each time about
 * bufferSize bytes accumulate, and again on flush, close or finish if anything was written since
 * the previous one. The resolution comes from the fr.trackedstreamresolution system property, or
 * 1024 otherwise.
 */
package com.valbevan.fusionreactor.j2ee.trackedstream;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedStream2 extends OutputStream implements StreamDataProvider
{
	private OutputStream wrappedStream;
	private boolean isFlushed;
	private volatile StreamData sdata;
	/**
	 * Bytes written since the last periodic last-byte timestamp, kept as a remainder of
	 * bufferSize.
	 */
	private long moduloWritten;

	public TrackedStream2(OutputStream wrappedStream)
	{	
		this.wrappedStream = wrappedStream;
		this.moduloWritten = 0;
		this.isFlushed = true;
		
		sdata = new StreamData();
		sdata.dtsOpenTime = System.currentTimeMillis();
		sdata.bufferSize = getBufferSize();
		sdata.nWritten = 0L;
		sdata.dtsFirstByte = -1L;
		sdata.dtsLastByte = -1L;
		sdata.dtsCloseTime = -1L;		
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		wrappedStream.write(b, off, len);
		// Tracking happens after the write, so a write that throws is not counted.
		track(len);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		wrappedStream.write(b);
		track(b.length);
	}

	@Override
	public void write(int b) throws IOException
	{
		wrappedStream.write(b);
		this.track(1);
	}

	@Override
	public void close() throws IOException
	{
		updateMetrics();
		// sdata is null after release, which this check and updateMetrics both allow for.
		if (sdata != null)
		{
			sdata.dtsCloseTime = System.currentTimeMillis();
		}
		wrappedStream.close();		
	}

	@Override
	public void flush() throws IOException
	{
		updateMetrics();
		wrappedStream.flush();
		if (sdata != null)
		{
			sdata.flushes++;
		}
	}

	public final void track(int n) throws IOException
	{
		sdata.nWritten += n;
		this.moduloWritten += n;
		
		if (sdata.dtsFirstByte == -1L)
		{
			sdata.dtsFirstByte = System.currentTimeMillis();
			sdata.dtsLastByte = sdata.dtsFirstByte;
		}
		
		// Example with bufferSize 1024: 1000 bytes written, then 100 more gives moduloWritten
		// 1100, so the time is stamped and moduloWritten becomes 1100 % 1024 = 76.
		if(moduloWritten >= sdata.bufferSize)
		{
			sdata.dtsLastByte = System.currentTimeMillis();
			moduloWritten = sdata.nWritten % sdata.bufferSize;
		}
		
		setFlushed(false);
	}

	private void setFlushed(boolean isFlushed)
	{
		this.isFlushed = isFlushed;		
	}
	
	private boolean isFlushed()
	{
		return isFlushed;
	}
	
	/**
	 * Stamps the last-byte time only when something was written since the previous call, and
	 * always marks the stream flushed afterwards.
	 */
	private void updateMetrics() throws IOException
	{
		if(!isFlushed())
		{			
			if(sdata != null && sdata.nWritten > 0)
			{
				sdata.dtsLastByte = System.currentTimeMillis();
			}
		}
		
		setFlushed(true);		
	}
	
	public void finish() throws IOException
	{
		updateMetrics();
	}
	
	public OutputStream getWrappedStream()
	{
		return wrappedStream;
	}

	public int getBufferSize()
	{
		int bufferSize = 1024;
		// A missing, non-numeric or non-positive property keeps 1024. Parse errors are swallowed.
		try
		{
			if(System.getProperty("fr.trackedstreamresolution") != null)
			{
				int resolution = Integer.parseInt(System.getProperty("fr.trackedstreamresolution"));
				if(resolution > 0)
				{
					bufferSize = resolution;
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		return bufferSize;
	}

	@Override
	public StreamData getStreamData()
	{
		return sdata;
	}

	@Override
	public void release()
	{
		sdata.dtsCloseTime = System.currentTimeMillis();
		sdata = null;		
	}

}
