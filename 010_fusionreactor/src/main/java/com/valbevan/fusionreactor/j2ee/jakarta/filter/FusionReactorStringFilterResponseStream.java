package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

/** Output stream that substitutes a fixed byte sequence in the written content */
public class FusionReactorStringFilterResponseStream extends ServletOutputStream {

	// out is the wrapped stream
	private int[] filterBuffer = null;
	/**
	 * Holds the bytes of the filter string, encoded with the given charset.
	 */
	private byte[] filterCompare = null;
	/**
	 * Number of bytes matched so far, which are also held back in filterBuffer.
	 */
	private int filterCount = 0;
	private boolean active = true;

    private ServletOutputStream out;
    private String replacement = null;
    private boolean onceOnly = false;
    private ServletOutputStream servletOutputStream = null;
    private String encoding = null;


	public FusionReactorStringFilterResponseStream(ServletOutputStream output, String filterString, String replacement
		, boolean onceOnly, String encoding) throws IOException {
		super();
		out = output;
		// An empty filter string would give a zero-length compare array, and the first write would
		// then index past it.
		filterCompare = filterString.getBytes(encoding);
		this.replacement = replacement;
		this.onceOnly = onceOnly;

		// the filter buffer is sized from the filter compare array, so it must be created after it
		this.filterBuffer = new int [this.filterCompare.length];
		this.encoding = encoding;
	}

	/*
	 * @see OutputStream#close()
	 */
	@Override
    public void close() throws IOException {
		filterToStream();
		out.close();
	}

	public void filterToStream() throws IOException {
		if (active) {
			try {
				for (int i=0; i<this.filterCount; i++) {
					out.write(filterBuffer[i]);
				}
			} finally {
				// Reset even if a write fails, so the held bytes are never emitted twice.
				filterCount = 0;
			}
		}
	}

	/*
	 * @see OutputStream#flush()
	 */
	@Override
    public void flush() throws IOException {
		out.flush();
	}

	/*
	 * @see OutputStream#write(byte[])
	 */
	@Override
    public void write(byte[] b) throws IOException {
		if (!active) {
			out.write(b);
		} else {
			writeFilter(b);
		}
    }

	/*
	 * @see OutputStream#write(byte[], int, int)
	 */
	@Override
    public void write(byte[] b, int off, int len) throws IOException {
		if (!active) {
			out.write(b, off, len);
		} else {
			writeFilter(b, off, len);
		}
    }

	/*
	 * @see OutputStream#write(int)
	 */
	@Override
    public void write(int b) throws IOException {
		if (!active) {
			out.write(b);
		} else {
			writeFilter(b);
		}
    }

	private void writeFilter(byte[] b) throws IOException {
		for (int i=0; i<b.length; i++) writeFilter(b[i]);
	}

	private void writeFilter(byte[] b, int off, int len) throws IOException {
		// The extra bound silently truncates a range that runs past the array instead of throwing.
		for (int i=off; i<off+len && i < b.length; i++) writeFilter(b[i]);
	}

	public void writeFilter(int b) throws IOException {
		if (active) {
			// compare as bytes, since write(int) passes values 0-255 while the filter bytes are signed
			if ((byte) b == filterCompare[filterCount]) {
				filterBuffer[filterCount++] = b;
				if (filterCount == filterCompare.length) {
					if (onceOnly) {
						active = false;
					} else {
						// Once only stops filtering after the first match, and the matched bytes
						// are dropped without being written.
						filterCount = 0;
					}
					if (replacement != null) {
						out.write(replacement.getBytes(encoding));
					}
				}
			} else {
				// On a mismatch the held bytes and the current byte are flushed as-is; the current
				// byte is not retried as the start of a new match, so overlapping prefixes can be
				// missed.
				filterBuffer[filterCount++] = b;
				filterToStream();
			}
		} else {
			out.write(b);
		}
	}

	@Override
    public boolean isReady() { return false;}

	@Override
    public void setWriteListener(WriteListener writeListener) {}
}
