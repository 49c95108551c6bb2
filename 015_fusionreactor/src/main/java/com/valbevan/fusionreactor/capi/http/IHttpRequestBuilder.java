/*
 * Describes a fluent builder for HTTP requests. Each with, enable and follow method returns the
 * builder so that calls can be chained, and build then produces the finished IHttpRequest. The
 * string constants supply common content-type and compression values for withContentType and
 * similar calls.
 */
package com.valbevan.fusionreactor.capi.http;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface IHttpRequestBuilder {

    String APPLICATION_SMILE = "application/smile";
    String APPLICATION_JSON = "application/json";
    /**
     * The value is the standard text/plain type.
     */
    String PLAIN_TEXT = "text/plain";
    String GZIP = "gzip";

    /**
     * withHeaders takes a whole map, while this method adds one key and value.
     */
    IHttpRequestBuilder withHeader(String key, String value);

    IHttpRequestBuilder withHeaders(Map<String, String> headers);

    IHttpRequestBuilder withEntity(String data);

    IHttpRequestBuilder withEntity(InputStream input);

    IHttpRequestBuilder withEntity(File data);

    IHttpRequestBuilder withEntity(Map<String, String> data);
    IHttpRequestBuilder withEntity(byte [] data);

    IHttpRequestBuilder withMethod(IHttpRequestBuilder.Method method);

    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder withContentType(String contentType);

    IHttpRequestBuilder withEncoding(String encoding);

    IHttpRequestBuilder withTimeout(int timeout);

    /**
     * The Auth value chooses the mechanism, and NONE is one of its choices.
     */
    IHttpRequestBuilder enableAuth(IHttpRequestBuilder.Auth mechanism, String user, String password);

    IHttpRequestBuilder withPreAuth();

    IHttpRequestBuilder followRedirects(boolean enabled);

    IHttpRequestBuilder enableProxy();

    IHttpRequestBuilder enableProxy(String host, int port);

    /**
     * The longer overload adds the workstation and domain that IHttpRequest exposes for proxy
     * authentication.
     */
    IHttpRequestBuilder enableProxy(String host, int port, IHttpRequestBuilder.Auth mechanism, String user, String password);

    IHttpRequestBuilder enableProxy(String host, int port, IHttpRequestBuilder.Auth mechanism, String user, String password, String workstation, String domain);

    IHttpRequest build();


    /**
     * Lists the only HTTP methods a request can name.
     */
    enum Method {GET, POST, HEAD, PATCH}

    enum Auth {BASIC, DIGEST, NTLM, NONE}
}
