/*
 * Routes all body output, whether it comes from getOutputStream or getWriter, through one
 * GzipResponseStream so a single compression decision covers both. The wrapper also holds back the
 * Content-Length the application sets and leaves it to the stream to send. It carries the
 * workaround flag the stream reads. finish pushes out buffered writer text and then the gzip
 * trailer.
 */
package com.valbevan.fusionreactor.j2ee.filter.gzip;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GzipResponseWrapper extends HttpServletResponseWrapper {
    private GzipResponseStream outStream;
    private PrintWriter writer;
    private FusionRequest fr;
    private String deferredContentLength = null;
    private boolean gzipContentLengthWorkaroundActive;

    public GzipResponseWrapper(HttpServletResponse response, FusionRequest fr, boolean gzipContentLengthWorkaroundActive) {
        super(response);

        this.gzipContentLengthWorkaroundActive = gzipContentLengthWorkaroundActive;
        outStream = null;
        writer = null;
        this.fr = fr;
    }

    public FusionRequest getFusionRequest() {
        return fr;
    }

    public boolean isGzipContentLengthWorkaroundActive() {
        return gzipContentLengthWorkaroundActive;
    }

    /**
     * The writer is flushed first because it buffers characters above the stream; finishing the
     * stream earlier would put the trailer ahead of those bytes. IOExceptions from finishing are
     * dropped.
     */
    public void finish() {
        if (outStream != null) {
            if (writer != null) {
                writer.flush();
            }
            try {
                outStream.finish();
            } catch (IOException ioe) {
                // Ignore this
            }
        }
    }

    public ServletOutputStream getOutputStream() throws IOException {
        // The stream is created once and reused, so repeated calls share one stream and its
        // one-time decision.
        if (outStream == null) {
            outStream = new GzipResponseStream(super.getOutputStream(), (HttpServletResponse) super.getResponse(), fr, this);
        }

        return outStream;
    }

    public PrintWriter getWriter() throws IOException {
        if (writer != null) return writer;

        // use the response's character encoding for the writer, if one is set
        String charEnc = super.getCharacterEncoding();

        // set up the writer on our own stream class so the output goes through the compressor
        if (charEnc != null) {
            // The writer wraps this wrapper's own stream rather than the container's, so writer
            // output passes through the compression decision.
            writer = new PrintWriter(new OutputStreamWriter(this.getOutputStream(), charEnc));
        } else {
            // With no response charset set, the platform default encoding is used.
            writer = new PrintWriter(this.getOutputStream());
        }

        return writer;
    }

    public void setDeferredContentLength(String value) {
        deferredContentLength = value;
    }

    public String getDeferredContentLength() {
        return deferredContentLength;
    }

    public void setDateHeader(String name, long date) {
        super.setDateHeader(name, date);
    }

    public void setHeader(String name, String value) {
        super.setHeader(name, value);
    }

    public void setIntHeader(String name, int value) {
        super.setIntHeader(name, value);
    }

    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
    }

    public void addHeader(String name, String value) {
        super.addHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
        super.addIntHeader(name, value);
    }

    /**
     * The value is not passed to the container. A length of 1024 is stored as "1024" and waits
     * here until the stream sends it on the uncompressed path.
     */
    public void setContentLength(int length) {
        setDeferredContentLength(Integer.toString(length));
    }
}
