package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Sends everything to the wrapped stream and also keeps a copy in memory, trimmed to the last
 * LIMIT bytes, for asString.
 */
public class DualOutputPrintStream extends PrintStream {
	private final ByteArrayOutputStream output;
	private final PrintStream printer;
	private final int LIMIT = 1024 * 10;

	public DualOutputPrintStream(final OutputStream out) {
		super(out);
		output = new ByteArrayOutputStream();
		printer = new PrintStream(output);
	}

	/**
	 * Returns the results of this {@link DualOutputPrintStream} as a string
	 *
	 * @return a string representation of the data captured by this.
	 */
	public synchronized String asString() {
		return output.toString();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.io.PrintStream#write(int)
	 */
	@Override
	public void write(final int b) {
		super.write(b);
		// Locks on printer so that concurrent writes and the trim in ensureSize do not interleave
		// on the shared buffer.
		synchronized (printer) {
			try {
				printer.write(b);
			} catch (Throwable e) {
				// ignore
			} finally {
				ensureSize();
			}
		}
	}

	private void ensureSize() {
		// Once the copy reaches 10240 bytes it keeps only the newest 10240. For example, 10300
		// buffered bytes keep bytes 60 to 10299. The oldest output is dropped first.
		if (output.size() >= LIMIT) {
			final byte[] bytes = output.toByteArray();
			output.reset();
			final byte[] newest = new byte[LIMIT];
			System.arraycopy(bytes, bytes.length - LIMIT, newest, 0, LIMIT);
			printer.write(newest, 0, newest.length);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.io.PrintStream#write(byte[], int, int)
	 */
	@Override
	public void write(final byte[] buf, final int off, final int len) {
		super.write(buf, off, len);
		synchronized (printer) {
			try {
				printer.write(buf, off, len);
			} catch (Throwable e) {
				// ignore
			} finally {
				ensureSize();
			}
		}
	}

}
