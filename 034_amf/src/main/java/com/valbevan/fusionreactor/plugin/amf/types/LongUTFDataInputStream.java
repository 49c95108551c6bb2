package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A DataInputStream that also reads the long strings of AMF0 (long string, XML document): a
 * 32-bit byte length followed by that many bytes of UTF-8.
 */
public class LongUTFDataInputStream extends DataInputStream {

    /**
     * Long strings are read in chunks of this size, so a corrupt length in a truncated packet
     * ends in EOFException rather than in one huge allocation.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * @param in the stream to read from
     */
    public LongUTFDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * Reads a long string.
     *
     * @return the string
     * @throws UTFDataFormatException if the bytes are not valid UTF-8
     * @throws IOException if the stream ends early or the length is negative
     */
    public String readLongUTF() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new IOException("Negative long string length: " + length);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            readFully(chunk, 0, n);
            bytes.write(chunk, 0, n);
            remaining -= n;
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes.toByteArray()))
                    .toString();
        } catch (CharacterCodingException e) {
            throw new UTFDataFormatException("Malformed UTF-8 in long string: " + e);
        }
    }
}
