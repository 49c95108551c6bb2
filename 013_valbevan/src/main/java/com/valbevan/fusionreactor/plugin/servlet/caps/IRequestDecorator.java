package com.valbevan.fusionreactor.plugin.servlet.caps;

import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A plugin that watches each web request the core filter tracks. For every request, identified by
 * its stream track number, the filter calls {@link #starting}, then {@link #getWrappedIO} (and
 * passes the wrapped request and response, when given, down the chain instead of its own), and
 * when the request ends {@link #finishing} and last {@link #dispose}.
 */
public interface IRequestDecorator {

    /**
     * A request starts.
     */
    public void starting(Integer streamTrack, HttpServletRequest request, HttpServletResponse response);

    /**
     * @return the wrapped request and response to use for this request, or null to leave them
     * unwrapped.
     */
    public IWrappedServletIO getWrappedIO(Integer streamTrack);

    /**
     * @return what was found in the request so far; for a request that is not tracked, an empty
     * descriptor.
     */
    public IDecorationDescriptor getDecorations(Integer streamTrack);

    /**
     * The request has ended.
     *
     * @return what was found in the request, or null for nothing
     */
    public IDecorationDescriptor finishing(Integer streamTrack);

    /**
     * Drops what was held for the request.
     */
    public void dispose(Integer streamTrack);

    /**
     * A request and response in place of the originals; either may be null to keep the original.
     */
    public interface IWrappedServletIO {

        public HttpServletRequest getHttpServletRequest();

        public HttpServletResponse getHttpServletResponse();
    }
}
