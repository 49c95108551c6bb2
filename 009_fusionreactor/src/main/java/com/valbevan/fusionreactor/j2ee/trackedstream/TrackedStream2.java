package com.valbevan.fusionreactor.j2ee.trackedstream;

import java.io.IOException;
import java.io.OutputStream;

public class TrackedStream2 extends OutputStream implements StreamDataProvider {

    private OutputStream wrappedStream;
    private boolean isFlushed;

	private volatile StreamData sdata;
	private long moduloWritten;

    public TrackedStream2(OutputStream wrappedStream) {
        this.wrappedStream = wrappedStream;
        this.moduloWritten = 0;
        this.isFlushed = true;

        sdata = new StreamData();
        sdata.dtsOpenTime = System.currentTimeMillis();
        // Read once here, so changing the property later does not affect this stream.
        sdata.bufferSize = getBufferSize();
        sdata.nWritten = 0;
        sdata.dtsFirstByte = -1;
        sdata.dtsLastByte = -1;
        sdata.dtsCloseTime = -1;
    }

    /**
     * @see java.io.OutputStream#write(byte[],int,int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // The write goes through before counting. If it throws, the bytes are not tracked.
        this.wrappedStream.write(b, off, len);
        track(len);
    }

    /**
     * @see OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
        this.wrappedStream.write(b);
        track(b.length);
    }

	/**
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
		this.wrappedStream.write(b);
		track(1);
	}

	public void close() throws IOException {
		// Records the last byte time before the wrapped close, so the timing survives if close
		// throws.
		updateMetrics();
		if (sdata != null) {
			sdata.dtsCloseTime = System.currentTimeMillis();
		}
		this.wrappedStream.close();
	}

    public void flush() throws IOException {
		updateMetrics();
		this.wrappedStream.flush();
        // Counted only after the wrapped flush succeeds.
        if (sdata != null) {
            sdata.flushes++;
        }
    }
    public final void track(int count) throws IOException {
    	// After release() nothing more is counted, but the bytes still reach the wrapped stream.
    	if(sdata == null){ //the stream data has already been released
    		return;
    	}
		sdata.nWritten = sdata.nWritten + count;
		moduloWritten = moduloWritten + count;

		// The first write sets both timestamps, so dtsLastByte is never earlier than dtsFirstByte.
		if (sdata.dtsFirstByte == -1) {
			sdata.dtsFirstByte = System.currentTimeMillis();
			sdata.dtsLastByte = sdata.dtsFirstByte;
		}

		//we will sample our nWritten and timings every bufferSize bytes
		//the resolution can be overridden with the fr.trackedstreamresolution system property
		if (moduloWritten >= sdata.bufferSize) {
			sdata.dtsLastByte = System.currentTimeMillis();
			// Keeps only the remainder past the last sample point. With bufferSize 1024, writes of
			// 1000 then 100 bytes give nWritten 1100, so a sample is taken and moduloWritten
			// restarts at 76.
			moduloWritten = sdata.nWritten % sdata.bufferSize;
		}
		//data has been written, so mark the stream as not flushed;
		//the next flush or close records the last byte time
		setFlushed(false);
	}

    private void setFlushed(boolean isFlushed) {
        this.isFlushed = isFlushed;
    }
    private boolean isFlushed() {
        return this.isFlushed;
    }
    private void updateMetrics() throws IOException{
    	// A flush with nothing written since the last one leaves dtsLastByte alone. A stream that
    	// never wrote keeps -1.
    	if (! isFlushed() && sdata != null && sdata.nWritten > 0) {
    		sdata.dtsLastByte = System.currentTimeMillis();
		}
    	setFlushed(true);
	}

    public void finish() throws IOException {
    	updateMetrics();
	}

    /*
     * Allows user code to unwrap the stream and access the underlying stream.
     */
    public OutputStream getWrappedStream() {
        return wrappedStream;
    }


	public int getBufferSize() {
		int bufferSize = 1024;
		try{
			String resolution = System.getProperty("fr.trackedstreamresolution");
			if(resolution != null){
				int parsed = Integer.parseInt(resolution.trim());
				// Zero or negative values fall back to 1024, so the modulo in track never divides
				// by zero. Unparsable text also falls back to 1024.
				if(parsed > 0){
					bufferSize = parsed;
				}
			}
		}catch(Exception e){}
		return bufferSize;
	}
	/**
     * @see StreamDataProvider#getStreamData()
     */
    @Override
	public StreamData getStreamData(){
    	return this.sdata;
    }

	@Override
	public void release() {
		// Stamps the close time on the data handed out, then drops this stream's reference so
		// later writes stop updating it.
		sdata.dtsCloseTime = System.currentTimeMillis();
		sdata = null;
	}
}
