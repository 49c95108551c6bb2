package com.valbevan.fusionreactor.capi.http;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A Builder of {@link IHttpRequest request} classes that are required to execute a HTTP request
 */
public interface IHttpRequestBuilder {
    /**
     * Add a header to the request
     *
     * @param key   the header key
     * @param value the header value
     * @return the builder
     */
    IHttpRequestBuilder withHeader(String key, String value);

    /**
     * Setting the headers for the request. This will replace all previously set headers with this map
     *
     * @param headers map of header key&rarr;value to add to the HTTP request
     * @return the builder
     */
    IHttpRequestBuilder withHeaders(Map<String, String> headers);

    /**
     * Set the HTTP entity. This would be the body of the request.
     *
     * @param entity the string content representing the entity
     * @return the builder
     */
    IHttpRequestBuilder withEntity(String entity);

    /**
     * Set the HTTP entity. This would be the body of the request.
     *
     * @param entity the bytestream representing the entity
     * @return the builder
     */
    IHttpRequestBuilder withEntity(InputStream entity);

    /**
     * Set the HTTP entity. This would be the body of the request.
     *
     * @param entity the content file representing the entity
     * @return the builder
     */
    IHttpRequestBuilder withEntity(File entity);

    /**
     * Set the HTTP entity. This would be the body of the request.
     *
     * @param entity the key value pairs that are the http body
     * @return the builder
     */
    IHttpRequestBuilder withEntity(Map<String, String> entity);

    /**
     * Set the HTTP entity. This would be the body of the request.
     *
     * @param entity the byte array representing the entity
     * @return the builder
     */
    IHttpRequestBuilder withEntity(byte[] entity);

    /**
     * Set the HTTP Method.
     *
     * @param method one of HEAD, GET, POST that is supported
     * @return the builder
     */
    IHttpRequestBuilder withMethod(Method method);

    /**
     * Set the compression to be used.
     *
     * @return the builder
     * @see #GZIP
     */
    IHttpRequestBuilder withCompression();

    /**
     * Set the content type to be used
     *
     * @param contentType the type of content
     * @return the builder
     * @see #APPLICATION_SMILE
     * @see #APPLICATION_JSON
     * @see #PLAIN_TEXT
     */
    IHttpRequestBuilder withContentType(String contentType);

    /**
     * Set the content encoding to be used
     *
     * @param encoding the required encoding
     * @return the builder
     */
    IHttpRequestBuilder withEncoding(String encoding);

    /**
     * The timeout (in milliseconds) to use for the entire request
     *
     * @param timeout the timeout
     * @return the builder
     */
    IHttpRequestBuilder withTimeout(int timeout);

    /**
     * Enable authentication for the server
     *
     * @param auth     the type of auth to use
     * @param user     the user (or username) to use
     * @param password the password
     * @return the builder
     */
    IHttpRequestBuilder enableAuth(Auth auth, String user, String password);

    /**
     * Enable proxy without any authentication
     *
     * @return the builder
     */
    IHttpRequestBuilder enableProxy();

    /**
     * Enable proxy with no authentication. The user supplies a host and a port for the proxy.
     *
     * @param host the host of the proxy
     * @param port the port the proxy listens on
     * @return the builder
     */
    IHttpRequestBuilder enableProxy(String host, int port);

    /**
     * Enable proxy with the chosen authentication
     *
     * @param host     the host of the proxy
     * @param port     the port the proxy listens on
     * @param auth     the type of auth to use
     * @param user     the user (or username) to use
     * @param password the password
     * @return the builder
     */
    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password);

    /**
     * Enable proxy with the chosen authentication
     *
     * @param host        the host of the proxy
     * @param port        the port the proxy listens on
     * @param auth        the type of auth to use
     * @param user        the user (or username) to use
     * @param password    the password
     * @param workstation the workstation to use (required for NTLM)
     * @param domain      the domain to use (required for NTLM)
     * @return the builder
     */
    IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password, String workstation, String domain);

    /**
     * Build the {@link IHttpRequest} that is represented by the provided configuration builder
     *
     * @return the HTTP request
     */
    IHttpRequest build();

    /**
     * Content type string for server side smile encoded data.
     */
    String APPLICATION_SMILE = "application/smile";
    /**
     * Content type string for server side JSON encoded data.
     */
    String APPLICATION_JSON = "application/json";
    /**
     * Content type string for server side plain text data.
     */
    String PLAIN_TEXT = "text/plain";
    /**
     * The string to use for a content type of GZIP.
     */
    String GZIP = "gzip";

    /**
     * The available HTTP methods that we can use for requests
     */
    enum Method {
        /**
         * Only these three methods can be chosen. A request whose body is set with withEntity
         * would normally use POST, because GET and HEAD carry no body in the simple execute calls.
         * Adding a value here widens what every IHttpFetcherService implementation has to handle.
         */
        GET, POST, HEAD
    }

    /**
     * The available authentication methods available for a HTTP request
     */
    enum Auth {
        /** Set the HTTP auth type to BASIC. */
        BASIC,
        /** Set the HTTP auth type to DIGEST. */
        DIGEST,
        /** Set the HTTP auth type to NTLM. */
        NTLM,
        /** Set no auth to be used. */
        NONE
    }
}
