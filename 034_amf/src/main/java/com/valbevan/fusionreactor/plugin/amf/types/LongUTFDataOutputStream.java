package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A DataOutputStream that also writes the long strings of AMF0 (long string, XML document): a
 * 32-bit byte length followed by the UTF-8 bytes.
 */
public class LongUTFDataOutputStream extends DataOutputStream {

    /**
     * @param out the stream to write to
     */
    public LongUTFDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Writes a long string.
     *
     * @param str the string
     * @throws IOException if writing fails
     */
    public void writeLongUTF(String str) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes);
    }
}
