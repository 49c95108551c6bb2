/*
 * Wraps the container's output stream and checks the request's soft-kill flag before every write.
 * When a TrackedStream is used, it is registered on the FusionRequest as its stream data provider.
 * When the flag is set, a write marks the request stopped and still passes the bytes through
 * unless the request is aborting. It then throws FusionReactorSoftKillError so the application
 * thread unwinds. flush, close and finish delegate to the wrapped stream.
 */
package com.valbevan.fusionreactor.filter.softkill;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.trackedstream.TrackedStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class SoftKillResponseStream extends ServletOutputStream {
	private static final int NOT_CLOSED = -1;
	private static final int NO_DATA_YET = -1;

	private OutputStream outputStream;
	private FusionRequest fusionRequest;
	private int bufferSize = 3000;

	/**
	 * A TrackedStream is used only when "stream_metrics.active" is true (its default) and the
	 * LegacyBuffer system property is unset. Otherwise writes go straight to the container stream
	 * and no stream data provider is set.
	 */
	SoftKillResponseStream(ServletOutputStream outputStream, FusionRequest fusionRequest) {
		this.fusionRequest = fusionRequest;
		if (com.valbevan.fusionreactor.core.FusionReactor.configuration.getBooleanValue("stream_metrics.active", true) == true
				&& System.getProperty("LegacyBuffer") == null) {
			this.outputStream = new TrackedStream(NOT_CLOSED, bufferSize, outputStream);
			fusionRequest.setStreamDataProvider((TrackedStream) this.outputStream);
		} else {
			this.outputStream = outputStream;
		}
	}

	/**
	 * setStopped runs before the write, so the request is marked stopped even if the write throws.
	 * For example, with softKillActive true and isAborting false, the byte is written and then the
	 * error is thrown.
	 */
	public void write(int b) throws IOException {
		if (fusionRequest.softKillActive) {
			fusionRequest.setStopped(true);
			try {
				if (!fusionRequest.isAborting()) {
					outputStream.write(b);
				}
			} catch (Throwable t) {
				throw t;
			}
			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
		}

		outputStream.write(b);

	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (fusionRequest.softKillActive) {
			fusionRequest.setStopped(true);
			try {
				if (!fusionRequest.isAborting()) {
					outputStream.write(b, off, len);
				}
			} catch (Throwable t) {
				throw t;
			}
			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
		}
		outputStream.write(b, off, len);

	}

	public void write(byte[] b) throws IOException {
		if (fusionRequest.softKillActive) {
			fusionRequest.setStopped(true);
			try {
				if (!fusionRequest.isAborting()) {
					outputStream.write(b);
				}
			} catch (Throwable t) {
				throw t;
			}
			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
		}
		outputStream.write(b);
	}

	/**
	 * Any Exception from the underlying close is discarded, so close does not throw for it. Errors
	 * still propagate.
	 */
	public void close() throws IOException {
		try {
			outputStream.close();
		} catch (Exception ioe) {
		}
	}

	public void flush() throws IOException {
		outputStream.flush();
	}

	/**
	 * Only a TrackedStream is finished; on the direct path this does nothing, and it neither
	 * flushes nor closes.
	 */
	public void finish() throws IOException {
		if (outputStream instanceof TrackedStream)
			((TrackedStream) outputStream).finish();
	}

	/**
	 * Non-blocking output is not supported: as in the later versions of this stream, isReady
	 * reports false and a write listener is never called.
	 */
	public boolean isReady() {
		return false;
	}

	public void setWriteListener(WriteListener writeListener) {
	}
}
