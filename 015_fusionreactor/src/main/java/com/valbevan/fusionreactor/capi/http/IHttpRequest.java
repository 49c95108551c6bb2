/*
 * Gives a read-only view of every setting that IHttpRequestBuilder collects, with one accessor per
 * setting, including proxy, authentication, entity and redirect options.
 */
package com.valbevan.fusionreactor.capi.http;

import java.net.URL;
import java.util.Map;

public interface IHttpRequest {

    URL url();
    
    Map<String, String> headers();

    /**
     * Typed as Object because the builder accepts a string, stream, file, map or byte array as the
     * entity.
     */
    Object entity();

    boolean compressed();

    boolean proxyEnabled();
    String proxyHost();
    int proxyPort();

    IHttpRequestBuilder.Method method();

    int timeout();

    IHttpRequestBuilder.Auth auth();
    String user();
    String password();

    IHttpRequestBuilder.Auth proxyAuth();
    String proxyUser();
    String proxyPassword();
    String proxyWorkstation();
    String proxyDomain();

    String encoding();
    String contentType();

    boolean followRedirects();
    boolean preAuth();
}
