package com.valbevan.fusionreactor.plugin.toolkit.http;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses request bodies in the zlib format (RFC 1950, as HTTP "deflate" content encoding).
 */
public class ZLibCompressor {

    private ZLibCompressor() {
    }

    /**
     * @return the zlib-compressed form of the data
     */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4));
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buffer);
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }
}
