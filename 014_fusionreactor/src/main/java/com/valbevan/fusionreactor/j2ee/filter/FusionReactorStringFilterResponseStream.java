package com.valbevan.fusionreactor.j2ee.filter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * {@code FusionReactorStringFilterResponseStream} is an output stream that
 * searches for a pattern in the underlying stream when data is written, and
 * it replaces the found string with the passed in parameter, if any.
 *
 */
public class FusionReactorStringFilterResponseStream extends ServletOutputStream {
    /**
     * filterBuffer holds the bytes that matched the pattern so far, up to filterCount; they are
     * held back until the match either fails or completes.
     */
    private int[] filterBuffer = null;
    private byte[] filterCompare = null;
    private int filterCount = 0; // index within buffer
    private boolean active = true;
    private ServletOutputStream out;

    private String replacement = null;
    private boolean onceOnly = false;

    private ServletOutputStream servletOutputStream = null;
    private String encoding = null;

    /**
     * Creates {@code FusionReactorStringFilterResponseStream}.
     *
     * @param output      The output stream
     * @param compare     The string to filter
     * @param replacement The match replacement
     * @param onceOnly    Only replace the first occurrence
     * @param encoding    The current request's characterset name.
     * @throws IOException if the encoding is not supported
     */
    public FusionReactorStringFilterResponseStream(
        ServletOutputStream output, String compare, String replacement,
        boolean onceOnly, String encoding) throws IOException {
        out = output;
        filterCompare = compare.getBytes(encoding);
        this.replacement = replacement;
        this.onceOnly = onceOnly;
        filterBuffer = new int[filterCompare.length];
        this.encoding = encoding;
    }

    @Override
    public boolean isReady() {
    	//we don't know if we are ready
    	return false;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
    	//Do nothing we don't care.
    }

    @Override
    public void close() throws IOException {
        filterToStream();
        out.close();
    }

    /**
     * Writes out the held partial match and resets the count; close calls this so a trailing
     * partial match is not lost.
     */
    public void filterToStream() throws IOException {
        if (active) {
	    try {
		for (int i = 0; i < filterCount; i++)
		    out.write(filterBuffer[i]);
	    } finally { filterCount = 0; }
	}
    }

    @Override
    public void flush() throws IOException {
        // Held partial-match bytes are not flushed, only bytes already passed on.
        out.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
        if ( !active) out.write(b);
        else writeFilter(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if ( !active )
            out.write(b, off, len);
        else
            writeFilter(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        if ( !active ) out.write(b);
        else writeFilter(b);
    }

    private void writeFilter(byte[] b) throws IOException {
        for (int i = 0; i < b.length; i++)
            writeFilter(b[i]);
    }

    private void writeFilter(byte[] b, int off, int len) throws IOException {
        // Stops at the array end even if off + len runs past it.
        for (int i = off; i < off + len && i < b.length; i++)
            writeFilter(b[i]);
    }

    public void writeFilter(int b) throws IOException {
      if (active) {
        // Plain byte-by-byte comparison; a failed match is not retried from a later byte in the
        // held bytes, so an overlapping occurrence such as "aab" against "ab" is missed.
        if (b == filterCompare[filterCount]) {
          filterBuffer[filterCount++] = b;
          // A full match drops the held bytes and writes the replacement instead, or nothing when
          // the replacement is null.
          if (filterCount == filterCompare.length) {
            if (onceOnly) active = false; // This is a once only search.
            else filterCount = 0;
            if (replacement != null) out.write(replacement.getBytes(encoding));
        }
        } else {
	  // The byte that broke the match is held with the others and written right away; filterCount
	  // may reach the pattern length here without an overflow, since it is reset straight after.
	  filterBuffer[filterCount++] = b;
	  filterToStream();
	}
      } else out.write(b);
    }
}
