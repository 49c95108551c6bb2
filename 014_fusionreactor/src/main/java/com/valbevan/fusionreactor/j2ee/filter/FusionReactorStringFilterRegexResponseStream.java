package com.valbevan.fusionreactor.j2ee.filter;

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
 * {@code FusionReactorStringFilterRegexResponseStream} is an output stream that
 * searches for a regular expression pattern in the underlying stream when data
 * is written, and it replaces the found string with the passed in parameter, if
 * any.
 *
 * <p><b>Implementation Caveat</b>: This class uses a regular expression
 * matcher on a buffered string. The buffer by default is set to 16K. The regular
 * expression will not match to any string that is spread out over multiple
 * buffer writes.
 *
 */
public class FusionReactorStringFilterRegexResponseStream extends ServletOutputStream {

   // the buffer size; matches longer than this are not found
   private final int BASESIZE = 8192;
   /**
    * Bytes are held until 16384 have been written, then matched as one string.
    */
   private int buffersize = BASESIZE * 2;
   private int nextptr = 0;
   private boolean active = true;

   // delegate stream to write out to original response
   private ServletOutputStream stream;
   // the pattern to filter
   private String regexString, replacement;
   // only filter the first match
   private boolean onceOnly;
   private Pattern compiledPattern;
   private byte[] buffer = new byte[buffersize];
   private boolean matching = false;
   private String encoding = null;

   /**
    * Creates {@code FusionReactorStringFilterRegexResponseStream}.
    *
    * @param stream           The original stream
    * @param string           The regular expression to filter
    * @param replacement      The match replacement
    * @param onceOnly         Only replace the first match
    * @param encoding         The current request's characterset name.
    */
   public FusionReactorStringFilterRegexResponseStream(
      ServletOutputStream stream,
      String string, String replacement, boolean onceOnly, String encoding) {
      this.stream = stream;
      this.regexString = string;
      this.replacement = replacement;
      this.onceOnly = onceOnly;
      this.encoding = encoding;

      // initialize the regex pattern
      compiledPattern = Pattern.compile(string);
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
   public synchronized void write(int b) throws IOException {
      if(active) {
          // Only the single-byte write is overridden, so array writes reach the buffer one byte at
          // a time through the inherited write methods.
          buffer[nextptr++] = (byte) b;
          if(nextptr == buffersize) attemptMatch();
      }
      else{
          stream.write(b);
      }
   }

    /**
     * Decodes the buffer with the request encoding, writes everything before the first match and
     * then the replacement, and keeps the bytes after the match for the next pass.
     */
    private void attemptMatch() throws UnsupportedEncodingException, IOException {

        // match what's in the buffer, then dump the buffer contents to the wrapped stream.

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
        while (found && !onceOnly && m.end() == m.start()) found = m.find();
        if (found) {
            // don't output those matching chars
            m.start();
            // The match offset is in characters, so the prefix is re-encoded to get its byte
            // length; for multi-byte text the two differ.
            int matchStart = bufferAsString.substring(0, m.start()).getBytes(encoding).length;
            stream.write(buffer, 0, matchStart);

            if (replacement != null) stream.write(replacement.getBytes(encoding)); // replace with given string

            //trim down the array
            int j = 0;
            for (int i = matchStart + m.group().getBytes(encoding).length; i < nextptr; i++)
                buffer[j++] = buffer[i];
            // After a match the rest is shifted to the front; flush and close call this again
            // until the buffer is empty.
            nextptr = j;

            // Once inactive, later writes bypass the buffer, so what is left of it goes out first.
            if (onceOnly) { // don't filter out any more strings
                active = false;
                stream.write(buffer, 0, nextptr);
                nextptr = 0;
            }
        } else {
            // no match found, simply write out the decoded part of the buffer
            int done = in.position();
            stream.write(buffer, 0, done);
            System.arraycopy(buffer, done, buffer, 0, nextptr - done);
            nextptr -= done;
        }
    }

   @Override
   public void flush() throws IOException {
      // attempt to match out of buffer

      while (nextptr > 0) attemptMatch();

      stream.flush();
   }

   @Override
   public void close() throws IOException {
      while (nextptr > 0) attemptMatch();

      stream.close();
   }
}
