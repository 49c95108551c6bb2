package com.valbevan.fusionreactor.capi.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

/**
 * The request interface that will be implemented. May have a CFAdapter or ServletAdapter
 *
 */
public interface IRequest {
    /**
     * Header and parameter maps are single-valued, while the query-parameter accessors return
     * arrays to allow repeated keys.
     */
    Map<String, String> getHeaders();

    InetAddress getRemoteAddress();

    String getHeader(String key);

    Map<String, String> getParams();

    Map<String, String[]> getQueryParams();

    String getRequestURI();

    /**
     * Reads a value captured from the request path, as distinct from query-string parameters.
     */
    String getPathParam(final String key);

    String[] getQueryParam(final String key);

    String getMethod();

    InputStream getInputStream() throws IOException;
}
