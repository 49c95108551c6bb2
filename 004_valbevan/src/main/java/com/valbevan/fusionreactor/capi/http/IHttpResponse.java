package com.valbevan.fusionreactor.capi.http;

import java.io.Closeable;
import java.util.List;

/**
 * The response to a HTTP request executed by the {@link IHttpFetcherService}. It may hold the connection open, so it
 * has to be closed when it is no longer used.
 */
public interface IHttpResponse extends Closeable {
    /**
     * The HTTP status code of the response
     *
     * @return the status code, e.g. 200
     */
    int statusCode();

    /**
     * The status line of the response
     *
     * @return the status line, e.g. "HTTP/1.1 200 OK"
     */
    String statusLine();

    /**
     * All values of a response header
     *
     * @param name the header name, in any case
     * @return the values in the order received; empty when the response has no such header
     */
    List<String> header(String name);

    /**
     * The first value of a response header
     *
     * @param name the header name, in any case
     * @return the first value, or null when the response has no such header
     */
    String getFirstHeader(String name);
}
