package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads a request body and copies every byte read into a second stream, the request capture of the
 * {@link HttpTransactionXmlSerializer}.
 */
public class TeedServletInputStream extends ServletInputStream {

	/** The container's stream of the request body. */
	private final ServletInputStream in;

	/** Where the bytes read are copied to. */
	private final OutputStream copy;

	/**
	 * @param in the request body
	 * @param copy the stream the bytes read are copied to
	 */
	public TeedServletInputStream(ServletInputStream in, OutputStream copy) {
		this.in = in;
		this.copy = copy;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b != -1) {
			copy.write(b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			copy.write(b, off, n);
		}
		return n;
	}

	public int readLine(byte[] b, int off, int len) throws IOException {
		int n = in.readLine(b, off, len);
		if (n > 0) {
			copy.write(b, off, n);
		}
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	/**
	 * Closes the copy, so what has been read of the body is written out. The container's stream is
	 * left to the container.
	 */
	public void close() throws IOException {
		copy.close();
	}

	public boolean isFinished() {
		return in.isFinished();
	}

	public boolean isReady() {
		return in.isReady();
	}

	public void setReadListener(ReadListener readListener) {
		in.setReadListener(readListener);
	}
}
