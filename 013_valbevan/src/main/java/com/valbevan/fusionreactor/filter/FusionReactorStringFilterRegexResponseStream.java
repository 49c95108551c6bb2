package com.valbevan.fusionreactor.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * The Class FusionReactorStringFilterRegexResponseStream.
 */
public class FusionReactorStringFilterRegexResponseStream extends ServletOutputStream {

    /** base size for output buffer */
    private final int BASESIZE = 8192;

    /** size for output buffer */
    private int buffersize = BASESIZE * 2;

    /** pointer to next free position in byte array */
    private int nextptr = 0;

    /** should replacement behaviour still be carried out? */
    private boolean active = true;

    /** the output stream */
    private ServletOutputStream stream;

    /** the string to be searched for */
    private String regexString;

    /** the replacement string */
    private String replacement;

    /** should at most one replacement be carried out? */
    private boolean onceOnly;

    /** pre compiled pattern */
    private Pattern compiledPattern;

    /** data buffer */
    private byte[] buffer = new byte[buffersize];

    /** Are we attempting a match at the moment? */
    private boolean matching = false;

    /** the encoding for the original response data */
    private String encoding = null;

    /**
     * Instantiates a new fusion reactor string filter regex response stream.
     *
     * @param stream
     *            the stream
     * @param regex
     *            the regex
     * @param replacement
     *            the replacement
     * @param onceOnly
     *            the once only
     * @param encoding
     *            the encoding
     */
    public FusionReactorStringFilterRegexResponseStream(
                    ServletOutputStream stream, String regex,
                    String replacement, boolean onceOnly, String encoding) {
        super();
        this.stream = stream;
        this.regexString = regex;
        this.replacement = replacement;
        this.onceOnly = onceOnly;
        this.encoding = encoding;
        // The pattern is compiled once here; an invalid regex fails at construction with
        // PatternSyntaxException.
        compiledPattern = Pattern.compile(regex);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(int)
     */
    public synchronized void write(int value) throws IOException {
        // Only this single-byte write is overridden, so array writes reach the buffer one byte at
        // a time through OutputStream's default loop.
        if (active) {
            buffer[nextptr++] = (byte) value;

            // Matching runs only when the 16384-byte buffer is full or on flush, so a match that
            // spans a full-buffer boundary is not found.
            if (nextptr == buffersize)
                attemptMatch();
        } else
            stream.write(value);
    }

    /**
     * Attempt match.
     *
     * @throws UnsupportedEncodingException
     *             the unsupported encoding exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private void attemptMatch() throws UnsupportedEncodingException,
                    IOException {
        // Bytes are decoded with the response encoding; a full buffer may end inside a
        // character, and those bytes are left undecoded and kept for the next pass.
        CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(buffer, 0, nextptr);
        CharBuffer out = CharBuffer.allocate(nextptr);
        decoder.decode(in, out, nextptr < buffersize);
        out.flip();
        String bufferAsString = out.toString();
        Matcher m = compiledPattern.matcher(bufferAsString);

        // With no match, or once replacement has stopped, the decoded part of the buffer is passed
        // through. An empty match consumes nothing, so with onceOnly false it
        // is passed over.
        boolean found = active && m.find();
        while (found && !onceOnly && m.end() == m.start())
            found = m.find();
        if (found) {
            // m.start() and m.end() are char offsets; the text is re-encoded to get byte offsets
            int startPosition = bufferAsString.substring(0, m.start()).getBytes(encoding).length;

            stream.write(buffer, 0, startPosition);
            if (replacement != null) {
                stream.write(replacement.getBytes(encoding));
            }

            // shorten buffer
            int j = 0;
            // Moves the unscanned tail after the match to the front so it is searched again on the
            // next attempt. For example, nextptr=100 with a match ending at 40 leaves 60 bytes.
            for (int i = startPosition + m.group().getBytes(encoding).length; i < nextptr; i++) {

                buffer[j++] = buffer[i];
            }
            nextptr = j;

            // Later writes then bypass the buffer, so bytes still buffered are written out now.
            if (onceOnly) {
                active = false;
                stream.write(buffer, 0, nextptr);
                nextptr = 0;
            }
        } else {
            int done = in.position();
            stream.write(buffer, 0, done);
            System.arraycopy(buffer, done, buffer, 0, nextptr - done);
            nextptr -= done;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        // Each pass either consumes a match or empties the buffer.
        while (nextptr > 0)
            attemptMatch();

        stream.flush();
    }

    /**
     * Close.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void close() throws IOException {
        while (nextptr > 0)
            attemptMatch();
        stream.close();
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
