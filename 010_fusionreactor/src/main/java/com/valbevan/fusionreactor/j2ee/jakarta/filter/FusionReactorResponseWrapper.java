/*
 * Wraps a servlet response in a chain of layers: a soft-kill wrapper around the given response,
 * then optionally a gzip wrapper, then optionally a probe wrapper that records the response. Each
 * new layer becomes the delegate of this proxy in turn. Status codes, error messages and trapped
 * throwables are copied into the per-request FusionRequest before each call is passed on.
 * getOutputStream lazily stacks string-substitution streams over the delegate's stream, and the
 * header and content-length overrides hand the content length to the gzip layer so it can be set
 * after compression. finish must be called once, at the end: it flushes the writer and filter
 * streams, then finishes the layers.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import com.valbevan.fusionreactor.j2ee.common.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.gzip.GzipResponseWrapper;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.softkill.SoftKillResponseStream;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.softkill.SoftKillResponseWrapper;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.FusionReactorServletReponseProxy;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FusionReactorResponseWrapper extends FusionReactorServletReponseProxy {
    /**
     * 
     * The actual stream, will be a FusionReactorStringFilterResponseStream or a
     * FusionReactorStringFilterRegexResponseStream depending on whether StringFilter is to be used.
     */
    private ServletOutputStream     stream;

    /** We will need the req to check to see if the filter should be used */
    private HttpServletRequest      req;

    /** The response wrapper which compresses web output */
    private GzipResponseWrapper     gzipResponseWrapper               = null;

    /** The response wrapper which records web responses */
    private HttpServletResponseProbeWrapper httpServletResponseProbeWrapper = null;
    /**
     * Per-request record that receives status and error details and supplies the configuration
     * read throughout this class.
     */
    private FusionRequest fr;
    
    /** The wrapper for soft kill */
    private SoftKillResponseWrapper skrw;
    
    /**
     * 
     * @param req
     *            The request to match for determining whether the response is to be filtered.
     * @param resp
     * @param fusionRequest
     */
    public FusionReactorResponseWrapper(HttpServletRequest req, HttpServletResponse resp,
            FusionRequest fusionRequest) {
        super(resp);
        this.req = req;
        this.fr = fusionRequest;
        // The given response must itself be a FusionReactorServletReponseProxy, or this cast
        // throws ClassCastException; a null content type leaves the response treated as
        // compressible.
        String ct = ((FusionReactorServletReponseProxy) resp).getContentType();
        boolean isCompressible = true;
        if (ct != null) {
            isCompressible = isCompressible(ct);
        }

        // The soft-kill wrapper always sits innermost, directly around the given response, so it
        // is the last layer finished.
        skrw = new SoftKillResponseWrapper(resp, fusionRequest);
        super.setResponse(skrw);

        // Gzip is used only when it is enabled in configuration, the request accepts gzip, and the
        // content type is not excluded; it wraps whatever super.getResponse() currently returns,
        // which here is the soft-kill wrapper.
        if (fr.getConfiguration().isGzipResponseActive() && Utils.acceptsGzipResponse(req) && isCompressible) {
            // gzipResponseWrapper stores the content length to defer it and writes the compressed stream out instead.
            gzipResponseWrapper = new GzipResponseWrapper((HttpServletResponse) super.getResponse(),
                    fusionRequest, fr.getConfiguration().isGzipContentLengthWorkaroundActive());
            super.setResponse(gzipResponseWrapper);
        }

        // A serializer mode of 1 or more adds the probe wrapper as the outermost layer; if its
        // constructor throws IOException the chain stays as built so far and the probe field stays
        // null, which every later null check relies on.
        if (fr.getConfiguration().getSerializerMode() >= 1) {
            try {
                httpServletResponseProbeWrapper = new HttpServletResponseProbeWrapper(req,
                        (HttpServletResponse) super.getResponse(), fusionRequest.getRequestId(),
                        fr.getConfiguration().getWriteProbePath(), fusionRequest);
                super.setResponse(httpServletResponseProbeWrapper);
            } catch (IOException ioe) {
                // we couldn't make a response probe wrapper; carry on without it
            }
        }
    }

    /**
     * Compares the whole type string ignoring case, so "Application/PDF" is excluded, but a value
     * with parameters such as "application/pdf; charset=x" counts as compressible.
     */
    public static boolean isCompressible(String type) {
      return !type.equalsIgnoreCase("application/pdf") &&
        !type.equalsIgnoreCase("application/x-amf") &&
        !type.equalsIgnoreCase("application/x-shockwave-flash");
    }

    @Override
    public void sendError(int status, String error) throws IOException {
        // The finally block guarantees the error reaches the wrapped response even when recording
        // into the FusionRequest throws.
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() == null) {
                // With no trapped throwable, the supplied message is recorded only if no
                // status-code exclusion rule passes this status, and a failure to record it is
                // ignored.
                if (!fr.getConfiguration().getStatusCodeExclusions().stream().anyMatch(rule -> rule.passes(status))) {
                    try {
                        fr.addToErrorResponse("Message", error);
                    } catch (Exception e) {
                    }
                }
            } else {
                // A trapped throwable's message takes priority over the supplied error text, and
                // exclusion rules are not consulted.
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.sendError(status, error);    
        }
    }

    @Override
    public void sendError(int status) throws IOException {
        // No message is supplied here, so one is recorded only from a trapped throwable.
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() != null) {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.sendError(status);    
        }
    }

    @Override
    public void setStatus(int status) {
        // Every status, including success codes such as 200, is recorded as Status; the call is
        // forwarded in finally whatever happens during recording.
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() != null) {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.setStatus(status);    
        }
    }

    @Override
    public void setStatus(int status, String statusMessage) {
        // Follows the same rules as sendError(int, String), with the status message in place of
        // the error text.
        try {
            fr.addToErrorResponse("Status", status);
            if (fr.getTrappedThrowable() == null) {
                if (!fr.getConfiguration().getStatusCodeExclusions().stream().anyMatch(rule -> rule.passes(status))) {
                    try {
                        fr.addToErrorResponse("Message", statusMessage);
                    } catch (Exception e) {
                    }
                }
            } else {
                fr.addToErrorResponse("Message", fr.getTrappedThrowable().getMessage());
            }
        } finally {
            super.setStatus(status, statusMessage);    
        }
    }

    /**
     * @throws java.io.UnsupportedEncodingException
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The stream is built once and cached; later calls return the same object until finish
        // clears it.
        if (stream == null) {
            // TODO: Can check at config time and FusionReactorStringFilterResponseStream can override methods
            // and quickly bypass if not applicable.
            if (fr.getConfiguration().isContentFilterActive()) {
                stream = super.getOutputStream();
                // The substitution list decides from the query string, URI and Host header whether
                // this request is filtered; if it does not pass, the unfiltered delegate stream is
                // used.
                if (fr.getConfiguration().getStringSubstitutionFilterList().passes(this.req.getQueryString(),
                        this.req.getRequestURI(), this.req.getHeader("Host"))) {
                    // Filters are wrapped from last to first, so filter 0 ends up outermost and
                    // sees written bytes first; with filters A and B the chain is A, then B, then
                    // the delegate stream, and B matches against A's output.
                    for (int i = fr.getConfiguration().getStringFilters().size() - 1; i >= 0; i--) {

                        StringFilter sf = fr.getConfiguration().getStringFilters().get(i);
                        // Match strategy 0 means only the first occurrence is replaced. The
                        // encoding is the fr.contentfilter.characterencoding system property if
                        // set; otherwise it is the response's character encoding when
                        // fr.contentfilter.usepagecharacterencoding is set to anything, and UTF-8
                        // when it is not.
                        if (sf.isRegex()) {
                            stream = new FusionReactorStringFilterRegexResponseStream(
                                    stream,
                                    sf.getString(),
                                    sf.getReplacement(),
                                    sf.getMatchStrategy() == 0 ? true : false,
                                    System.getProperty(
                                            "fr.contentfilter.characterencoding",
                                            System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8"
                                                    : getCharacterEncoding()));
                        } else {
                            stream = new FusionReactorStringFilterResponseStream(
                                    stream,
                                    sf.getString(),
                                    sf.getReplacement(),
                                    sf.getMatchStrategy() == 0 ? true : false,
                                    System.getProperty(
                                            "fr.contentfilter.characterencoding",
                                            System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8"
                                                    : getCharacterEncoding()));
                        }
                    }
                }
            } else {
                stream = super.getOutputStream();
            }
        }
        return stream;
    }

    // This MUST be used in preference to the calls to stream or writer close or flush.
    @Override
    public void finish() throws IOException {
        // The writer is flushed first so that text it holds reaches the stream before the stream's
        // buffered content is drained.
        if (writer != null) {
            writer.flush();
        }

        // Only the outermost stream's type is checked; a string filter writes out any partly
        // matched bytes it holds before flushing, and a regex filter's flush processes everything
        // still buffered.
        if (stream instanceof SoftKillResponseStream) {
            ((SoftKillResponseStream)stream).finish();
        }
        if (stream instanceof FusionReactorStringFilterResponseStream) {
            ((FusionReactorStringFilterResponseStream) stream).filterToStream();
            ((FusionReactorStringFilterResponseStream) stream).flush();
        }
        if (stream instanceof FusionReactorStringFilterRegexResponseStream) {
            ((FusionReactorStringFilterRegexResponseStream) stream).flush();
        }

        if (httpServletResponseProbeWrapper != null) {
            httpServletResponseProbeWrapper.finish();
        }

        // the wrappers are finished outermost first, so each one flushes into the one beneath it

        if (gzipResponseWrapper != null) {
            gzipResponseWrapper.finish();
        }
        if (skrw != null) {
            skrw.finish();
        }
        // After these fields are cleared this wrapper must not hand out a new output stream: with
        // content filtering on, getOutputStream would dereference the null request.
        req = null;
        stream = null;
    }

    @Override
    public void flushBuffer() throws IOException {
        super.flushBuffer();        
    }
    
    /**
     * Flushes only one path: the writer if one was obtained, otherwise the stream if one exists,
     * and nothing when neither exists; unlike finish, it finishes no layer and calls no
     * filterToStream.
     */
    public void cpFlushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        } else if (stream != null) {
            stream.flush();
        }
    }

    @Override
    public void setDateHeader(String name, long date) {
        // Date headers are forwarded unchanged, with no Content-Length check and no probe
        // recording at this level.
        super.setDateHeader(name, date);
    }

    
    @Override
    public void setHeader(String name, String value) {
        // With gzip active, a Content-Length header (matched ignoring case) is not sent but stored
        // in the gzip layer, because the compressed body has a different length; for example,
        // setHeader("content-length", "1024") only defers "1024". Other headers are forwarded and
        // also recorded by the probe if there is one.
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

    @Override
    public void setIntHeader(String name, int value) {
        // Same routing as setHeader; an int Content-Length such as 512 is deferred as the string
        // "512".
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


    @Override
    public void addDateHeader(String name, long date) {
        super.addDateHeader(name, date);
    }

    
    @Override
    public void addHeader(String name, String value) {
        // Same routing as setHeader, with added headers recorded by the probe as additional
        // values.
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

    @Override
    public void setContentLength(int length) {
        // With gzip active the length is only deferred as text, so 300 becomes "300", and the
        // probe is not told; otherwise it is set and recorded.
        if (gzipResponseWrapper != null) {
            gzipResponseWrapper.setDeferredContentLength("" + length);
        } else {
            super.setContentLength(length);
            if (httpServletResponseProbeWrapper != null) {
                httpServletResponseProbeWrapper.recordContentLength(length);
            }
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        // Same routing as setIntHeader, for added int headers.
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
    
   
    
    //--------------------------------------------------------------
    // Follows the chain of FusionReactor proxies down to the response they wrap
    private ServletResponse _getFusionReactorWrappedResponse(){
        // Looks for a method of this name declared directly on the delegate's runtime class
        // (inherited ones are not found) and calls it, so the walk continues through each layer
        // that declares one. The first layer without it is returned; on an invocation or access
        // failure the trace is printed and the immediate delegate is returned.
        ServletResponse servletResponse = super.getResponse();
        if(servletResponse != null){
            try {
                Method m = servletResponse.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
                m.setAccessible(true);
                servletResponse = (ServletResponse)m.invoke(servletResponse, null);
            } catch (NoSuchMethodException e) {
                return servletResponse;
            } catch (InvocationTargetException e){
                e.printStackTrace();
            } catch (IllegalAccessException e){
                e.printStackTrace();
            }
        }
        return servletResponse;
    }

    //-----------------------------------------------------------------------------------------
    public void setErrorIfNotInError(Throwable throwable) {
        // errors will have already been captured by the setStatus/sendError 
        if (fr.isInError()) {
            return;
        } else {
            // When the request is already in error the throwable is dropped, so the first recorded
            // error wins.
            fr.setTrappedThrowable(throwable);
        }
    }

}
