package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a response body to the client and copies every byte into a second stream, the response
 * capture of the {@link HttpTransactionXmlSerializer}.
 */
public class TeedServletOutputStream extends ServletOutputStream {

	/** The container's stream of the response body. */
	private final ServletOutputStream out;

	/** Where the bytes written are copied to. */
	private final OutputStream copy;

	/** Set once the copy has been closed. */
	private boolean finished = false;

	/**
	 * @param out the response body
	 * @param copy the stream the bytes written are copied to
	 */
	public TeedServletOutputStream(ServletOutputStream out, OutputStream copy) {
		this.out = out;
		this.copy = copy;
	}

	public void write(int b) throws IOException {
		out.write(b);
		if (!finished) {
			copy.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		if (!finished) {
			copy.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		out.flush();
		if (!finished) {
			copy.flush();
		}
	}

	public void close() throws IOException {
		try {
			out.close();
		} finally {
			finish();
		}
	}

	/**
	 * Closes the copy, so the captured body is complete; the response itself stays open. Later
	 * writes still reach the client but are no longer copied.
	 */
	public synchronized void finish() throws IOException {
		if (!finished) {
			finished = true;
			copy.close();
		}
	}

	public boolean isReady() {
		return out.isReady();
	}

	public void setWriteListener(WriteListener writeListener) {
		out.setWriteListener(writeListener);
	}
}
