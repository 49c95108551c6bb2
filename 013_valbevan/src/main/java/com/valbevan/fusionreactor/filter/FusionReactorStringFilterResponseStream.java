package com.valbevan.fusionreactor.filter;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * The Class FusionReactorStringFilterResponseStream.
 */
public class FusionReactorStringFilterResponseStream extends ServletOutputStream {

    /** data buffer */
    private int filterBuffer[] = null;

    /** the string to be searched for */
    private String filterCompare = null;

    /** pointer to next buffer cell */
    private int filterCount = 0;

    /** should substitution be carried out? */
    private boolean active = true;

    /** the stream */
    private DataOutputStream out;

    /** the replacement string */
    private String replacement = null;

    /** should at most one replacement be carried out? */
    private boolean onceOnly = false;

    /**
     * Instantiates a new fusion reactor string filter response stream.
     *
     * @param output
     *            the output
     * @param filterString
     *            the filter string
     * @param replacement
     *            the replacement
     * @param onceOnly
     *            the once only
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public FusionReactorStringFilterResponseStream(
                    ServletOutputStream output, String filterString,
                    String replacement, boolean onceOnly) throws IOException {
        // The match buffer can hold exactly one full copy of the search string; an empty search
        // string makes writeFilter fail on charAt(0).
        super();
        out = new DataOutputStream(output);
        this.filterCompare = filterString;
        this.replacement = replacement;
        this.onceOnly = onceOnly;
        filterBuffer = new int[filterCompare.length()];
    }

    /**
     * Close.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void close() throws IOException {
        // Emits any pending partial match before closing the underlying stream.
        filterToStream();
        out.close();
    }

    /**
     * Filter to stream. Non-matching characters are output
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void filterToStream() throws IOException {
        // After a once-only match, active is false and the buffer was already reset by the match,
        // so nothing is lost here.
        if (active) {
            try {

                // Held-back values are written as single bytes in the order they arrived.
                for (int i = 0; i < filterCount; i++)
                    out.write(filterBuffer[i]);
            } finally {
                filterCount = 0;
            }
        }
    }

    /**
     * Flush.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Write.
     *
     * @param data
     *            the data
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void write(byte data[]) throws IOException {
        if (!active)
            out.write(data);
        else
            writeFilter(data);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!active)
            out.write(b, off, len);
        else
            writeFilter(b, off, len);
    }

    /**
     * Write.
     *
     * @param value
     *            the value
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void write(int value) throws IOException {
        if (!active)
            out.write(value);
        else
            writeFilter(value);
    }

    /**
     * write the filter.
     *
     * @param data
     *            the data
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void writeFilter(byte[] data) throws IOException {
        for (int i = 0; i < data.length; i++)
            writeFilter(data[i]);
    }

    /**
     * Write the filter.
     *
     * @param data
     *            the data to be written
     * @param off
     *            the off offset within the data
     * @param len
     *            the len length to be written
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void writeFilter(byte[] data, int off, int len) throws IOException {

        // Stops at the end of the array instead of throwing when off+len runs past it.
        for (int i = off; i < off + len && i < data.length; i++)
            writeFilter(data[i]);
    }

    /**
     * Do the output to the stream.
     *
     * @param value
     *            the value
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void writeFilter(int value) throws IOException {
        // Matching compares each byte with one char of the search string, so it only works for
        // search strings whose characters fit in a single byte.
        if (active) {
            // On a full match the held-back bytes are dropped and only the replacement is written;
            // a null replacement deletes the match.
            if (value == filterCompare.charAt(filterCount)) {
                filterBuffer[filterCount++] = value;
                if (filterCount == filterCompare.length()) {
                    if (onceOnly)
                        active = false;
                    else
                        filterCount = 0;
                    // Uses the platform default charset, unlike the regex stream which uses the
                    // response encoding.
                    if (replacement != null)
                        out.write(replacement.getBytes());
                }
            } else {
                // On a mismatch the failing byte is added to the pending bytes and all of them are
                // written unchanged. There is no backtracking, so in "aab" searched for "ab" the
                // second 'a' is never retried as the start of a match.
                filterBuffer[filterCount++] = value;
                filterToStream();
            }
        } else
            write(value);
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
