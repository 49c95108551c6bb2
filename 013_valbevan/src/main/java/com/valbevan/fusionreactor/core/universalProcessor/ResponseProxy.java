package com.valbevan.fusionreactor.core.universalProcessor;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Gives a command direct access to the client's output stream, whether the request came through
 * the embedded web server (which hands over the socket's stream) or through the servlet filter
 * (which hands over the servlet response). A command that writes to it marks its response as
 * served, so nothing else is written after it.
 */
public class ResponseProxy {

    private final OutputStream outputStream;

    private final HttpServletResponse servletResponse;

    /**
     * @param outputStream the stream to the client of the embedded web server
     */
    public ResponseProxy(OutputStream outputStream) {
        this.outputStream = outputStream;
        this.servletResponse = null;
    }

    /**
     * @param servletResponse the response of a request that came through the servlet filter
     */
    public ResponseProxy(HttpServletResponse servletResponse) {
        this.outputStream = null;
        this.servletResponse = servletResponse;
    }

    /**
     * @return the stream to the client
     * @throws IOException if the servlet response cannot give its output stream
     */
    public OutputStream getOutputStream() throws IOException {
        if (servletResponse != null) {
            return servletResponse.getOutputStream();
        }
        return outputStream;
    }

    /**
     * @return the servlet response, or null when the request came through the embedded web server
     */
    public HttpServletResponse getServletResponse() {
        return servletResponse;
    }
}
