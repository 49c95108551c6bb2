/*
 * Builds a layered HTTP response for one FusionRequest. The constructor stacks a soft-kill
 * wrapper, then optionally gzip and probe wrappers, each wrapping the previous one, so application
 * output passes through the probe, then gzip, then soft-kill, then the container response. Status
 * and error calls copy the status and a message into the FusionRequest's error response. Header
 * setters divert Content-Length to the gzip layer and mirror other headers to the probe, and
 * getOutputStream lazily chains string-filter streams. finish must run after the body is written,
 * because it flushes the filters and finishes the probe and gzip layers.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.filter.gzip.GzipResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.softkill.SoftKillResponseStream;
import com.valbevan.fusionreactor.j2ee.filter.softkill.SoftKillResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds gzip, probe and content-filter handling on top of the parent's recording of status, headers
 * and cookies.
 */
public class FusionReactorResponseWrapper extends FusionReactorServletReponseProxy {

    /**
     * Cached by getOutputStream; finish and cpFlushBuffer act on its outermost type.
     */
    private ServletOutputStream stream;
    private HttpServletRequest req;
    /**
     * Non-null only when gzip was installed; that alone switches the header setters to deferring
     * Content-Length.
     */
    private GzipResponseWrapper gzipResponseWrapper = null;
    /**
     * Non-null only when the probe was built without an IOException; the header setters copy to it
     * each header they pass on.
     */
    private HttpServletResponseProbeWrapper httpServletResponseProbeWrapper = null;
    private FusionRequest fr;

    public FusionReactorResponseWrapper(HttpServletRequest req, HttpServletResponse resp, FusionRequest fusionRequest) {
        super(resp);
        this.req = req;
        this.fr = fusionRequest;

        // resp must already be a FusionReactorServletReponseProxy or this cast throws; a null
        // recorded content type counts as compressible.
        String ct = ((FusionReactorServletReponseProxy) resp).getContentType();
        boolean isCompressible = true;
        if (ct != null) {
            isCompressible = isCompressible(ct);
        }

        super.setResponse(new SoftKillResponseWrapper(resp, fusionRequest));

        if (fr.getConfiguration().isGzipResponseActive()
                && Utils.acceptsGzipResponse(req)
                && (isCompressible)) {
            this.gzipResponseWrapper = new GzipResponseWrapper((HttpServletResponse) super.getResponse(), fusionRequest,
                    fr.getConfiguration().isGzipContentLengthWorkaroundActive());
            super.setResponse(this.gzipResponseWrapper);
        }
        // Mode 1 or more installs the probe outermost, so it sees output before compression.
        if (fr.getConfiguration().getSerializerMode() >= 1) {
            try {
                httpServletResponseProbeWrapper = new HttpServletResponseProbeWrapper(req,
                        (HttpServletResponse) super.getResponse(),
                        fusionRequest.getRequestId(),
                        fr.getConfiguration().getWriteProbePath(),
                        fusionRequest);
                super.setResponse(httpServletResponseProbeWrapper);
            } catch (IOException ioe) {

            }
        }
    }

    /**
     * Matching is whole-string and case-insensitive: "APPLICATION/PDF" gives false, while
     * "application/pdf; name=a" equals no entry and gives true.
     */
    public static boolean isCompressible(final String type) {
        return !(type.equalsIgnoreCase("application/pdf") ||
                type.equalsIgnoreCase("application/x-amf") ||
                type.equalsIgnoreCase("application/x-shockwave-flash"));
    }

    /**
     * Status is always recorded. Without a trapped throwable, the caller's message is recorded
     * only if no status-code exclusion rule passes. With an exclusion matching 404, sendError(404,
     * "Not found") records Status alone, and a trapped throwable's message takes precedence over
     * the caller's. The finally block still sends the error if recording throws.
     */
    public void sendError(int status, String error) throws IOException {
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() == null) {
                if (!fr.getConfiguration().getStatusCodeExclusions().stream().anyMatch(rule -> rule.passes(status))) {
                    try {
                        fr.addToErrorResponse("Message", error);
                    } catch (Exception e) {

                    }
                }
            } else {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.sendError(status, error);
        }
    }

    /**
     * Without a message argument, Message comes only from a trapped throwable, and exclusion rules
     * are not consulted.
     */
    public void sendError(int status) throws IOException {
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() != null) {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.sendError(status);
        }
    }

    /**
     * Records even success codes such as 200; the parent then stores the status for getStatus.
     */
    public void setStatus(int status) {
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() != null) {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.setStatus(status);
        }
    }

    public void setStatus(int status, String message) {
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() == null) {
                if (!fr.getConfiguration().getStatusCodeExclusions().stream().anyMatch(rule -> rule.passes(status))) {
                    try {
                        fr.addToErrorResponse("Message", message);
                    } catch (Exception e) {

                    }
                }
            } else {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.setStatus(status, message);
        }
    }

    /**
     * Built once, so the filter configuration read on the first call fixes this response's chain.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (stream == null) {
            if (fr.getConfiguration().isContentFilterActive()) {
                stream = super.getOutputStream();
                if (fr.getConfiguration().getStringSubstitutionFilterList().passes(req)) {
                    // Iterating backwards makes filter 0 outermost: with filters A and B, B wraps
                    // the base stream and A wraps B, so output passes A then B.
                    for (int i = fr.getConfiguration().getStringFilters().size() - 1; i >= 0; i--) {
                        StringFilter sf = fr.getConfiguration().getStringFilters().get(i);

                        if (sf.isRegex()) {
                            // The encoding is the fr.contentfilter.characterencoding property if
                            // set. Otherwise it is UTF-8, or the response's own encoding once
                            // fr.contentfilter.usepagecharacterencoding has any value. Match
                            // strategy 0 is passed as true.
                            stream = new FusionReactorStringFilterRegexResponseStream(stream, sf.getString(),
                                    sf.getReplacement(), sf.getMatchStrategy() == 0,
                                    System.getProperty("fr.contentfilter.characterencoding",
                                            System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8" : getCharacterEncoding()));
                        } else
                            stream = new FusionReactorStringFilterResponseStream(stream, sf.getString(),
                                    sf.getReplacement(), sf.getMatchStrategy() == 0,
                                    System.getProperty("fr.contentfilter.characterencoding",
                                            System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8" : getCharacterEncoding()));
                    }
                }

            } else {
                stream = super.getOutputStream();
            }
        }
        return stream;
    }

    /**
     * A writer from the parent's getWriter wraps this class's getOutputStream, so flushing it
     * pushes characters into the filter chain; the soft-kill finish runs only when there is no
     * writer.
     */
    public void finish() throws IOException {
        if (writer != null) {
            writer.flush();
        } else if (stream instanceof SoftKillResponseStream) {
            ((SoftKillResponseStream) stream).finish();
        }
        // These checks see only the outermost stream, so with several filters only filter 0 is
        // flushed here directly.
        if (stream instanceof FusionReactorStringFilterResponseStream) {
            ((FusionReactorStringFilterResponseStream) stream).filterToStream();
            ((FusionReactorStringFilterResponseStream) stream).flush();
        }
        if (stream instanceof FusionReactorStringFilterRegexResponseStream) {
            ((FusionReactorStringFilterRegexResponseStream) stream).flush();
        }
        // Finishing follows the wrapping order: the outer probe comes before the gzip layer it
        // wraps.
        if (httpServletResponseProbeWrapper != null) {
            httpServletResponseProbeWrapper.finish();
        }
        if (gzipResponseWrapper != null) {
            gzipResponseWrapper.finish();
        }
        // Only getOutputStream reads the request, and only before the stream is first built.
        req = null;
    }

    public void flushBuffer() throws IOException {
        super.flushBuffer();
    }

    /**
     * Flushes this wrapper's writer or stream without the container's flushBuffer, and does
     * nothing if neither was obtained.
     */
    public void cpFlushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        } else if (stream != null) {
            stream.flush();
        }
    }

    public void setDateHeader(String name, long date) {
        super.setDateHeader(name, date);
    }

    /**
     * With gzip active, a Content-Length header in any letter case is neither sent nor given to
     * the probe; its text goes to gzip as a deferred value. Other headers go to the parent, which
     * records them for the shadow response, and then to the probe.
     */
    public void setHeader(String name, String value) {
        if (gzipResponseWrapper != null) {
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
     * Same routing as setHeader; a Content-Length of 512 is deferred as "512".
     */
    public void setIntHeader(String name, int value) {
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

    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
    }

    /**
     * Same routing as setHeader, but the probe records an added header.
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
     * With gzip active the length skips the parent, so getContentLength keeps its old value;
     * setContentLength(1200) defers "1200".
     */
    public void setContentLength(int length) {
        if (gzipResponseWrapper != null) {
            gzipResponseWrapper.setDeferredContentLength("" + length);
        } else {
            super.setContentLength(length);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordContentLength(length);
            }
        }
    }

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

    /**
     * If the wrapped response's exact class declares a method of this name, its result is
     * returned, unwinding one level. Otherwise, or when invoking it fails, the wrapped response
     * itself is returned.
     */
    private ServletResponse _getFusionReactorWrappedResponse()
    {
        ServletResponse sr = super.getResponse();
        if (sr != null) {
            try {
                Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
                m.setAccessible(true);
                sr = (ServletResponse) m.invoke(sr, null);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return sr;
    }

    /**
     * The first cause is kept once the FusionRequest is in error; a stored throwable's message is
     * what the status and error methods record as Message.
     */
    public void setErrorIfNotInError(Throwable throwable) {
        if (fr.isInError())
            return;

        fr.setTrappedThrowable(throwable);
    }
}
