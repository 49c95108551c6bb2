package com.valbevan.fusionreactor.j2ee.filter.gzip;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads a gzip-compressed request body (Content-Encoding: gzip) and hands out the uncompressed
 * bytes.
 */
public class GzipRequestStream extends ServletInputStream {

    /** The container's stream of the compressed body. */
    private final ServletInputStream compressed;

    /** The uncompressed view of it. */
    private final GZIPInputStream gzipStream;

    /** Set once the uncompressed body has been read to its end. */
    private boolean finished = false;

    /**
     * @param request the request whose body is compressed
     * @throws IOException if the body cannot be read or does not start with a gzip header
     */
    public GzipRequestStream(HttpServletRequest request) throws IOException {
        this.compressed = request.getInputStream();
        this.gzipStream = new GZIPInputStream(compressed);
    }

    public int read() throws IOException {
        int b = gzipStream.read();
        if (b == -1) {
            finished = true;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = gzipStream.read(b, off, len);
        if (n == -1) {
            finished = true;
        }
        return n;
    }

    public int available() throws IOException {
        return gzipStream.available();
    }

    public void close() throws IOException {
        gzipStream.close();
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isReady() {
        return compressed.isReady();
    }

    public void setReadListener(ReadListener readListener) {
        compressed.setReadListener(readListener);
    }
}
