/*
 * Declares a fluent builder for HTTP requests. Each configuration method returns an
 * IHttpRequestBuilder, so calls can be chained, and build() ends the chain by producing an
 * IHttpRequest.
 */
package com.valbevan.fusionreactor.capi.http;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface IHttpRequestBuilder {

    /**
     * These three request methods are the only ones withMethod can be given.
     */
    enum Method {GET, POST, HEAD}

    /**
     * These schemes are accepted by enableAuth and by the proxy overloads that take an Auth; NONE
     * is one of the values a caller may pass.
     */
    enum Auth {BASIC, DIGEST, NTLM, NONE}

    /**
     * Content-type strings for use with withContentType; Smile is a binary encoding of JSON.
     */
    String APPLICATION_SMILE = "application/smile";

    String APPLICATION_JSON = "application/json";

    /**
     * The registered "text/plain" type; callers comparing content types must match it exactly.
     */
    String PLAIN_TEXT = "text/plain";

    /**
     * Encoding name, as a String that withEncoding accepts.
     */
    String GZIP = "gzip";

    IHttpRequestBuilder withHeader(String key, String value);

    IHttpRequestBuilder withHeaders(Map<String, String> headers);

    IHttpRequestBuilder withEntity(String string);

    IHttpRequestBuilder withEntity(InputStream is);

    IHttpRequestBuilder withEntity(File file);

    IHttpRequestBuilder withEntity(Map<String, String> params);

    IHttpRequestBuilder withEntity(byte[] array);

    IHttpRequestBuilder withMethod(Method method);

    IHttpRequestBuilder withCompression();

    IHttpRequestBuilder withContentType(String type);

    IHttpRequestBuilder withEncoding(String encoding);

    IHttpRequestBuilder withTimeout(int timeout);

    IHttpRequestBuilder enableAuth(Auth type, String username, String password);

    IHttpRequestBuilder withPreAuth();

    IHttpRequestBuilder followRedirects(boolean ifnecessary);

    IHttpRequestBuilder enableProxy();

    IHttpRequestBuilder enableProxy(String host, int port);

    /**
     * These overloads add proxy credentials; the seven-argument form also carries an NTLM host and
     * domain for the NTLM scheme.
     */
    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String username, String password);

    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String username, String password, String ntLMHost, String ntlmdomain);

    IHttpRequest build();
}
