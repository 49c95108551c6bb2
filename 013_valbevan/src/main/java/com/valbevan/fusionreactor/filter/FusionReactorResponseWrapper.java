/*
 * Wraps an HTTP response in layers of output handling chosen per request: a soft-kill wrapper
 * first, then a gzip wrapper when compression is active, the client accepts gzip and the content
 * type is compressible, then a probe wrapper that records headers when serializer mode is 1 or
 * more. getOutputStream may stack string-substitution streams on top of that chain, and finish
 * flushes and closes everything once the request is done. While gzipResponseWrapper is set, the
 * header setters divert Content-Length into it instead of the response.
 */
package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.StringFilter;
import com.valbevan.fusionreactor.filter.gzip.GzipResponseWrapper;
import com.valbevan.fusionreactor.filter.softkill.SoftKillResponseStream;
import com.valbevan.fusionreactor.filter.softkill.SoftKillResponseWrapper;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class FusionReactorResponseWrapper.
 */
public class FusionReactorResponseWrapper extends FusionReactorServletReponseProxy {

    /**
     * Built on the first getOutputStream call and returned unchanged afterwards, so every caller
     * writes through the same filter chain.
     */
    private ServletOutputStream stream;
    private HttpServletRequest req;
    private GzipResponseWrapper gzipResponseWrapper = null;
    /**
     * Set only by the constructor when serializer mode is 1 or higher; the header setters below
     * mirror values into it, and finish lets it complete its record.
     */
    private HttpServletResponseProbeWrapper httpServletResponseProbeWrapper =
                    null;
    private FusionRequest fr = null;

    /**
     * Calculates whether content of this mime type is compressible. PDF, AMF
     * and Flash content is treated as not compressible.
     *
     * @param type
     *            the type
     * @return true, if is compressible
     */
    public static boolean isCompressible(String type) {
        // Exact comparison ignoring case, so "Application/PDF" gives false and "text/html" gives
        // true; a type carrying parameters, such as "application/pdf;x=1", matches none of the
        // three and counts as compressible. A null type throws, which is why the constructor
        // checks for null first.
        return (!type.equalsIgnoreCase("application/pdf")
                        && !type.equalsIgnoreCase("application/x-amf")
                        && !type.equalsIgnoreCase("application/x-shockwave-flash"));
    }

    /**
     * Instantiates a new fusion reactor response wrapper.
     *
     * @param req
     *            the req
     * @param resp
     *            the resp
     * @param fusionRequest
     *            the fusion request
     */
    public FusionReactorResponseWrapper(HttpServletRequest req,
                    HttpServletResponse resp, FusionRequest fusionRequest) {
        super(resp);
        this.req = req;
        fr = fusionRequest;

        // resp must be a FusionReactorServletReponseProxy or this cast throws; when it has no
        // content type yet, compression stays allowed.
        String ct = ((FusionReactorServletReponseProxy) resp).getContentType();
        boolean isCompressible = true;
        if (ct != null) {
            isCompressible = isCompressible(ct);
        }

        // set up soft kill filter
        super.setResponse(new SoftKillResponseWrapper(resp, fusionRequest));

        // set up gzip filter
        if (FusionReactor.gzipActive
                        && FusionReactorCoreFilter.acceptsGzipResponse(req)
                        && isCompressible) {
            // Each layer wraps whatever super.getResponse() returns at that moment, so the
            // soft-kill wrapper sits on the original response, gzip sits on soft kill, and the
            // probe ends up outermost.
            super.setResponse(new GzipResponseWrapper(
                            (HttpServletResponse) super.getResponse(),
                            fusionRequest));
        }

        // set up servlet response probe
        if (FusionReactor.serializerMode >= 1) {
            // If the probe cannot be built, the IOException is dropped and the field stays null,
            // so the response keeps only the earlier layers and the header setters skip recording.
            try {
                httpServletResponseProbeWrapper =
                                new HttpServletResponseProbeWrapper(req,
                                                (HttpServletResponse) super.getResponse(),
                                                fusionRequest.getRequestId(),
                                                FusionReactor.getWriteProbePath(),
                                                fusionRequest);
                super.setResponse(httpServletResponseProbeWrapper);
            } catch (IOException ioe) {
                // ignore error and just carry on
            }
        }
    }

    /*
     * creates the required stream based on configuration
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            if (FusionReactor.isStringFilterActive()) {
                stream = super.getOutputStream();
                // Requests that fail the substitution list get the plain stream, although string
                // filtering is active.
                if (FusionReactor.stringSubstitutionFilterList.passes(req)) {

                    // Holding the vector's lock keeps its size and elements consistent while the
                    // chain is built.
                    synchronized (FusionReactor.stringFilters) {
                        // Walking from the last filter to the first makes element 0 the outermost
                        // stream. With filters [A, B], B wraps the base stream and A wraps B, so
                        // A's replacement runs first and B sees A's output.
                        for (int i = FusionReactor.stringFilters.size() - 1; i >= 0; i--) {
                            StringFilter sf = (StringFilter) FusionReactor.stringFilters.elementAt(i);

                            // A match strategy of 0 is passed as onceOnly, so that filter stops
                            // replacing after its first hit.
                            if (sf.isRegex()) {
                                stream = new FusionReactorStringFilterRegexResponseStream(
                                                stream,
                                                sf.getString(),
                                                sf.getReplacement(),
                                                sf.getMatchStrategy() == 0,
                                                getCharacterEncoding());
                            } else {
                                stream = new FusionReactorStringFilterResponseStream(
                                                stream,
                                                sf.getString(),
                                                sf.getReplacement(),
                                                sf.getMatchStrategy() == 0);
                            }
                        }
                    }
                }
            } else {
                stream = super.getOutputStream();
            }
        }
        return stream;
    }

    /**
     * Flush buffers in the FusionReactor output filter chain.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void finish() throws IOException {
        // A writer is flushed first so its characters reach the stream before the stream layers
        // finish; the soft-kill finish runs only when no writer is in use.
        if (writer != null) {
            writer.flush();
        } else if (stream instanceof SoftKillResponseStream) {
            ((SoftKillResponseStream) stream).finish();
        }
        // Only an outermost plain string-filter stream is checked; this writes out bytes held back
        // as a partial match.
        if (stream instanceof FusionReactorStringFilterResponseStream) {
            ((FusionReactorStringFilterResponseStream) stream).filterToStream();
        }

        // The probe and gzip layers finish after the outer streams have pushed their data down,
        // then the stream is closed with any exception swallowed.
        if (httpServletResponseProbeWrapper != null) {
            httpServletResponseProbeWrapper.finish();
        }
        if (gzipResponseWrapper != null) {
            gzipResponseWrapper.finish();
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        // Dropping the request reference after the response is finished.
        req = null;
    }

    /**
     * Flush buffer.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public void flushBuffer() throws IOException {
        super.flushBuffer();
    }

    /**
     * Cp flush buffer.
     *
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void cpFlushBuffer() throws IOException {
        // Pushes buffered output down the filter chain without calling super.flushBuffer, so the
        // writer, or else the stream, decides what reaches the layers below.
        if (writer != null) {
            writer.flush();
        } else if (stream != null) {
            stream.flush();
        }
    }

    /**
     * Sets the date header.
     *
     * @param name
     *            the name
     * @param date
     *            the date
     */
    public void setDateHeader(String name, long date) {
        super.setDateHeader(name, date);
    }

    /**
     * Sets the header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void setHeader(String name, String value) {
        if (gzipResponseWrapper != null) {
            // With gzip in place, a Content-Length in any letter case is stored as deferred and
            // not sent or recorded, since the compressed body length differs from the value the
            // application set.
            if (!name.equalsIgnoreCase("content-length")) {
                super.setHeader(name, value);
                if (httpServletResponseProbeWrapper != null) {
                    httpServletResponseProbeWrapper.recordHeader(name, value);
                }
            } else {
                gzipResponseWrapper.setDeferredContentLength(value);
            }
        } else {
            super.setHeader(name, value);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordHeader(name, value);
            }
        }
    }

    /**
     * Sets the int header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     *
     */
    public void setIntHeader(String name, int value) {
        // For example, setIntHeader("Content-Length", 512) under gzip becomes
        // setDeferredContentLength("512"); other names go to the response and to the probe.
        if (gzipResponseWrapper != null) {
            if (!name.equalsIgnoreCase("content-length")) {
                super.setIntHeader(name, value);
                if (httpServletResponseProbeWrapper != null) {
                    httpServletResponseProbeWrapper.recordIntHeader(name, value);
                }
            } else {
                gzipResponseWrapper.setDeferredContentLength(String.valueOf(value));
            }
        } else {
            super.setIntHeader(name, value);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordIntHeader(name, value);
            }
        }
    }

    /**
     * Adds the date header.
     *
     * @param name
     *            the name
     * @param date
     *            the date
     */
    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
    }

    /**
     * Adds the header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void addHeader(String name, String value) {
        if (gzipResponseWrapper != null) {
            if (!name.equalsIgnoreCase("content-length")) {
                super.addHeader(name, value);
                if (httpServletResponseProbeWrapper != null) {
                    httpServletResponseProbeWrapper.recordAddedHeader(name, value);
                }
            } else {
                gzipResponseWrapper.setDeferredContentLength(value);
            }
        } else {
            super.addHeader(name, value);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordAddedHeader(name, value);
            }
        }
    }

    /**
     * Sets the content length.
     *
     * @param length
     *            the new content length
     */
    public void setContentLength(int length) {
        if (gzipResponseWrapper != null) {
            // The length is deferred as a string, and the probe does not record it in this case.
            gzipResponseWrapper.setDeferredContentLength("" + length);
        } else {
            super.setContentLength(length);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordContentLength(length);
            }
        }
    }

    /**
     * Adds the int header.
     *
     * @param name
     *            the name
     * @param value
     *            the value
     */
    public void addIntHeader(String name, int value) {
        if (gzipResponseWrapper != null) {
            if (!name.equalsIgnoreCase("content-length")) {
                super.addIntHeader(name, value);
                if (httpServletResponseProbeWrapper != null) {
                    httpServletResponseProbeWrapper.recordAddedIntHeader(name, value);
                }
            } else {
                gzipResponseWrapper.setDeferredContentLength(String.valueOf(value));
            }
        } else {
            super.addIntHeader(name, value);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordAddedIntHeader(name, value);
            }
        }
    }
}
