package com.valbevan.fusionreactor.j2ee.trackedstream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes straight through with no buffering of its own and only tracks timing. bufferSize here
 * sets how often the last-byte time is sampled.
 */
public class TrackedStream2 extends OutputStream implements StreamDataProvider {

    private OutputStream wrappedStream;
    private boolean isFlushed;
    private volatile StreamData sdata;
    private long moduloWritten;

    public TrackedStream2(OutputStream wrappedStream) {
	this.wrappedStream = wrappedStream;
	this.moduloWritten = 0;
	this.isFlushed = true;
	this.sdata = new StreamData();
	this.sdata.dtsOpenTime = System.currentTimeMillis();
	this.sdata.bufferSize = getBufferSize();
	this.sdata.nWritten = 0;
	this.sdata.dtsFirstByte = StreamData.DATE_UNSET;
	this.sdata.dtsLastByte = StreamData.DATE_UNSET;
	this.sdata.dtsCloseTime = StreamData.DATE_UNSET;
    }

    public void write(byte b[], int off, int len) throws IOException {
	wrappedStream.write(b, off, len);
	track(len);
    }

    public void write(byte b[]) throws IOException {
	wrappedStream.write(b);
	track(b.length);
    }

    public void write(int b) throws IOException {
	wrappedStream.write(b);
	track(1);
    }

    public void close() throws IOException {
	updateMetrics();
	if (sdata != null) {
	    sdata.dtsCloseTime = System.currentTimeMillis();
	}
	wrappedStream.close();
    }

    public void flush() throws IOException {
	updateMetrics();
	wrappedStream.flush();
	if (sdata != null) {
	    sdata.flushes++;
	}
    }

    public final void track(int length) throws IOException {
	sdata.nWritten += length;
	// moduloWritten counts bytes since the last sample, to avoid a clock read on every write.
	moduloWritten += length;
	if (sdata.dtsFirstByte == StreamData.DATE_UNSET) {
	    sdata.dtsFirstByte = System.currentTimeMillis();
	    sdata.dtsLastByte = sdata.dtsFirstByte;
	}
	// Samples the clock once per bufferSize bytes. For example, with 1024 and writes totalling
	// 2500 bytes, the remainder left is 2500 % 1024 = 452.
	if (moduloWritten >= sdata.bufferSize) {
	    sdata.dtsLastByte = System.currentTimeMillis();
	    moduloWritten = sdata.nWritten % sdata.bufferSize;
	}
	setFlushed(false);
    }

    private void setFlushed(boolean isFlushed) {
	this.isFlushed = isFlushed;
    }

    private boolean isFlushed() {
	return isFlushed;
    }

    private void updateMetrics() throws IOException {
	// Records the last-byte time only if bytes arrived since the last flush, close or finish.
	if (!isFlushed() && sdata != null && sdata.nWritten > 0) {
	    sdata.dtsLastByte = System.currentTimeMillis();
	}
	setFlushed(true);
    }

    public void finish() throws IOException {
	updateMetrics();
    }

    public OutputStream getWrappedStream() {
	return wrappedStream;
    }

    public int getBufferSize() {
	// This is the amount of data (in bytes) after which a date for
	// the last byte of data will be updated. This means, for 1,000,000
	// bytes of output data data, this buffer size determines how many
	// times the System.currentmillis() method will be called.

	// If set to 1K this means for every 1K of data we take a date
	// data stamp.
	// If set to 1GB then for every 1GB of data a date time stamp will
	// be set.

	int bufferSize = 1024;
	try {

	    // A non-numeric value falls into the catch, and a value of zero or less is ignored. In
	    // both cases the default of 1024 is kept.
	    if (System.getProperty("fr.trackedstreamresolution") != null) {
		int resolution = Integer.parseInt(System
			.getProperty("fr.trackedstreamresolution"));
		// a zero resolution would divide by zero in track()
		if (resolution > 0) {
		    bufferSize = resolution;
		}
	    }
	} catch (Exception e) {
	}
	return bufferSize;
    }

    public StreamData getStreamData() {
	return sdata;
    }

    /**
     * Later writes, flushes or closes throw NullPointerException once sdata is cleared.
     */
    public void release() {
	sdata.dtsCloseTime = System.currentTimeMillis();
	sdata = null;
    }

}
