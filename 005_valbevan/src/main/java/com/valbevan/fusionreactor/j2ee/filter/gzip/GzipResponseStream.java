/*
 * A servlet output stream that decides, on its first write or flush, whether this response body is
 * gzip-compressed. It then sends bytes either through a lazily created GZIPOutputStream or
 * straight to the container's stream. The decision is made once in commonCheck from the content
 * type and the configured URL and MIME filters, and the outcome is recorded on the FusionRequest.
 * The owning wrapper supplies the deferred Content-Length, which is sent only on the uncompressed
 * path. It also supplies the flag for the Content-Length workaround used on the compressed path.
 */
package com.valbevan.fusionreactor.j2ee.filter.gzip;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class GzipResponseStream extends ServletOutputStream {

    /**
     * Set only through setCompressionOptions, and read only after commonCheck has run.
     */
    boolean skipCompressor = false;
    ServletOutputStream uncompressedOutput;
    HttpServletResponse resp;
    /**
     * Stays null on the uncompressed path. It is created on the first compressed write or flush,
     * and the Content-Encoding: gzip header is added at that moment.
     */
    private GZIPOutputStream out = null;
    FusionRequest fusionRequest;
    String mimeType = null;
    GzipResponseWrapper wrapper;


    public GzipResponseStream(ServletOutputStream output, HttpServletResponse resp, FusionRequest fr, GzipResponseWrapper wrapper) throws IOException {
        this.uncompressedOutput = output;
        this.resp = resp;
        fusionRequest = fr;
        this.wrapper = wrapper;
    }

    /**
     * finish runs first to write the trailer. The uncompressed path then closes the container
     * stream directly, while the compressed path closes it through the gzip stream.
     */
    public void close() throws IOException {
        finish();
        if (skipCompressor) {
            uncompressedOutput.close();
        } else {
            if (out != null) out.close();
        }
    }

    private boolean contentLengthWorkaroundSent = false;

    /**
     * Writes the gzip trailer only when compressing and the request is not aborted. The gzip
     * stream is closed in every case once it exists.
     */
    public void finish() throws IOException {
        sendContentWorkaround();
        if (!skipCompressor && !fusionRequest.isAborted()) {
            if (out != null) out.finish();
        }
        if (out != null) out.close();
    }

    /**
     * Sets Content-Length to -1 at most once per response, and only when compressing with the
     * wrapper's workaround enabled. Any failure from the container is ignored.
     */
    private void sendContentWorkaround() {
        if (!skipCompressor && wrapper.isGzipContentLengthWorkaroundActive() && !contentLengthWorkaroundSent) {
            contentLengthWorkaroundSent = true;
            try {
                resp.setHeader("Content-Length", "-1");
            } catch (Exception e) {
                /* well, we gave it a shot */
            }
        }
    }

    private boolean dclFlushed = false;
    private String dcl;

    /**
     * Flushes nothing for an aborted request. Otherwise the decision is forced here as well, so a
     * flush before any write still creates the gzip stream and its header.
     */
    public void flush() throws IOException {
        if (fusionRequest.isAborted()) return;
        if (!checkComplete) commonCheck();

        if (skipCompressor) {
            writeDeferredContentLength();
            uncompressedOutput.flush();
        } else {
            if (out == null) {
                out = new GZIPOutputStream(uncompressedOutput);
                resp.addHeader("Content-Encoding", "gzip");
            }
            sendContentWorkaround();
            uncompressedOutput.flush();
            out.flush();
        }
    }

    /**
     * Sends the length the application gave through the wrapper's setContentLength, at most once
     * and only on the uncompressed path, where that length still describes the bytes sent. If
     * adding the header throws, it is not retried.
     */
    private final void writeDeferredContentLength() {
        if (!dclFlushed) {
            try {
                if ((dcl = wrapper.getDeferredContentLength()) != null) {
                    resp.addHeader("Content-Length", dcl);
                }
            } catch (Exception e) {
                dclFlushed = true;
                return;
            }

            dclFlushed = true;
        }
    }

    private boolean checkComplete = false;

    private void commonCheck() {
        try {

            // This guard and the flag set just after it make the decision one-shot, so later
            // content-type changes do not re-run it.
            if (checkComplete == true) return;
            checkComplete = true; // so that this will only be checked once

            // A type already held in mimeType wins; otherwise the FusionRequest's type is used,
            // and a null type ends up uncompressed.
            if (mimeType == null) mimeType = fusionRequest.getContentType();

            // Drop any parameters (such as the charset) from the content type
            if (mimeType != null) mimeType = mimeType.split(";")[0];

            // Only types FusionReactor considers compressible are candidates
            if (mimeType != null && FusionReactorResponseWrapper.isCompressible(mimeType)) {

                // Check to see if the URL has not been filtered out

                try {
                    // Any matching URL filter turns compression off before the MIME filters are
                    // looked at.
                    Iterator iter = fusionRequest.getConfiguration().getGzipURLFilters().iterator();
                    while (iter.hasNext()) {
                        GzipFilterBlock urlFilter = (GzipFilterBlock) iter.next();
                        if (urlFilter.matchesUrlFilter(
                                fusionRequest.getServletRequest().getRequestURI(),
                                fusionRequest.getQueryString(),
                                fusionRequest.getServletRequest().getHeader("Host"))
                                ) {
                            setCompressionOptions(false);
                            return;
                        }
                    }

                    // Default when no mime filter matches
                    if (fusionRequest.getConfiguration().getGzipMeaningOfList() == 0) {
                        // the mime list names the types to compress
                        setCompressionOptions(false);
                    } else {
                        // the mime list names the types to leave uncompressed
                        setCompressionOptions(true);
                    }


                    // Check to see that the mime Type is acceptable
                    iter = fusionRequest.getConfiguration().getGzipMimeTypeFilters().iterator();
                    // The first match wins. With meaning 0 and a list holding "text/html", a
                    // "text/html; charset=UTF-8" response is cut to "text/html", matches, and is
                    // compressed, while an unlisted type keeps the default of no compression. With
                    // any other meaning the same match turns compression off and unlisted types
                    // stay compressed.
                    while (iter.hasNext()) {
                        GzipFilterBlock mimeFilter = (GzipFilterBlock) iter.next();
                        if (mimeFilter.matchesMimeFilter(mimeType)) {
                            if (fusionRequest.getConfiguration().getGzipMeaningOfList() == 0) {
                                // the content-type is one of the listed types to compress
                                setCompressionOptions(true);
                                return;
                            } else {
                                // the content-type is one of the listed types to leave uncompressed
                                setCompressionOptions(false);
                                return;
                            }
                        }

                    }

                } catch (ConcurrentModificationException e) {
                    // If the filter lists change during iteration, the response is sent
                    // uncompressed instead of failing.
                    setCompressionOptions(false);
                    return;
                }

            } else { // Not a compressible type
                setCompressionOptions(false);
                return;
            }
        } catch (Throwable t) {
            // Any other error also leaves the response uncompressed, so output keeps flowing.
            setCompressionOptions(false);
            checkComplete = true;
            return;
        }
    }

    /**
     * The stream's path and the FusionRequest's record of compression are always set together
     * here, so they cannot disagree.
     */
    private void setCompressionOptions(boolean compress) {
        this.skipCompressor = !compress;
        fusionRequest.setWasCompressed(compress);
    }

    private boolean arrayContains(String[] array, String string) {
        for (String anArray : array) {
            if (anArray.equals(string)) return true;
        }
        return false;
    }

    public void write(byte b[], int off, int len) throws IOException {
        // The one-time decision runs before the first bytes so that they already take the chosen
        // path.
        if (!checkComplete) commonCheck();

        if (skipCompressor) {
            writeDeferredContentLength();
            uncompressedOutput.write(b, off, len);
        } else {
            if (out == null) {
                out = new GZIPOutputStream(uncompressedOutput);
                resp.addHeader("Content-Encoding", "gzip");
            }
            out.write(b, off, len);
        }

    }

    public void write(byte b[]) throws IOException {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        if (!checkComplete) commonCheck();
        // Unlike the array form, the single-byte write drops the byte when the request is aborted.
        if (fusionRequest.isAborted()) return;

        if (skipCompressor) {
            writeDeferredContentLength();
            uncompressedOutput.write(b);
        } else {
            if (out == null) {
                out = new GZIPOutputStream(uncompressedOutput);
                resp.addHeader("Content-Encoding", "gzip");
            }
            out.write(b);
        }

    }

}
