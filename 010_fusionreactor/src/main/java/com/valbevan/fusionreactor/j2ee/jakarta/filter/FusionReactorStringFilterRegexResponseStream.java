/*
 * Buffers written bytes, decodes them with the given charset and replaces matches of a regular
 * expression before passing the bytes to the wrapped stream. Bytes collect in a fixed buffer. When
 * it fills, or on flush or close, attemptMatch either writes everything up to a match followed by
 * its replacement, or writes the decoded prefix when nothing matches, and keeps the rest. In
 * once-only mode the first replacement turns matching off, and later bytes pass straight through.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Output stream that substitutes regular expression matches in the written content */
public class FusionReactorStringFilterRegexResponseStream extends ServletOutputStream {

	private final int BASESIZE = 8192;
	/**
	 * Twice BASESIZE, 16384 bytes; a match is attempted only when the buffer reaches exactly this
	 * size, or on flush or close.
	 */
	private int buffersize = BASESIZE * 2;
    private int nextptr = 0;
    private boolean active = true;
    private ServletOutputStream stream;
    private String regexString;
    private String replacement;
    private boolean onceOnly;
    private Pattern compiledPattern;
	private byte [] buffer = new byte[buffersize];
    private boolean matching = false;
    private String encoding = null;

	//-----------------------------------------------------------------------------------------------------------------

    public FusionReactorStringFilterRegexResponseStream(ServletOutputStream stream, String regex, String replacement,
                                                        boolean onceOnly, String encoding) {
        this.stream = stream;
        this.regexString = regex;
        this.replacement = replacement;
        this.onceOnly = onceOnly;
        this.encoding = encoding;
        this.compiledPattern = Pattern.compile(regex);
    }
    
    @Override
    public synchronized void write(int b) throws IOException {
        if (active) {
            buffer[nextptr++] = (byte)b;
            if (nextptr == buffersize) {
                attemptMatch();
            }
        } else {
            stream.write(b);
        }
    }
    
    private void attemptMatch() throws UnsupportedEncodingException, IOException {
        CharsetDecoder decoder = Charset.forName(encoding).newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(buffer, 0, nextptr);
        CharBuffer out = CharBuffer.allocate(nextptr);
        // a full buffer may end inside a character; those bytes are left undecoded and kept
        decoder.decode(in, out, nextptr < buffersize);
        out.flip();
        String bufferAsString = out.toString();
        Matcher m = compiledPattern.matcher(bufferAsString);
        boolean found = active && m.find();
        // An empty match consumes nothing, so with onceOnly false it is passed over.
        while (found && !onceOnly && m.end() == m.start()) {
            found = m.find();
        }
        // With no usable match the decoded part of the buffer is written out and removed.
        if (!active || !found) {
            int done = in.position();
            stream.write(buffer, 0, done);
            System.arraycopy(buffer, done, buffer, 0, nextptr - done);
            nextptr -= done;
            return;
        }
        int matchStart = m.start();
        // m.start() counts characters, so the prefix is re-encoded to find its length in bytes; in
        // UTF-8 the prefix "aé" is 3 bytes, not 2.
        matchStart = bufferAsString.substring(0, m.start()).getBytes(encoding).length;
        stream.write(buffer, 0, matchStart);
        if (replacement != null) {
            stream.write(replacement.getBytes(encoding));
        }
        int j = 0;
        // The bytes after the match are shifted to the front of the buffer; the match length is
        // also measured by re-encoding the matched text.
        for (int i = matchStart + m.group().getBytes(encoding).length; i < nextptr; i++) {
            buffer[j++] = buffer[i];
        }
        nextptr = j;
        if (onceOnly) {
            // Once only disables matching after the first replacement; later writes bypass the
            // buffer, so what is left of it goes out first.
            active = false;
            stream.write(buffer, 0, nextptr);
            nextptr = 0;
        }
    }

    @Override
    public void flush() throws IOException {
        // With a partly filled buffer the decoder is told the input is complete, so malformed
        // trailing bytes are replaced and consumed; the loop repeats until the buffer is empty.
        while (nextptr > 0) {
            attemptMatch();
        }
        stream.flush();
    }
    
    @Override
    public void close() throws IOException {
        while (nextptr > 0) {
            attemptMatch();
        }
        stream.close();
    }

    @Override
    public boolean isReady() { return false; }

    @Override
    public void setWriteListener(WriteListener writeListener) { }
}
