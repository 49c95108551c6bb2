package com.valbevan.fusionreactor.capi.http;

import java.net.URL;
import java.util.Map;

/**
 * A representation of the information required for a HTTP request.
 */
public interface IHttpRequest {
    /**
     * The URL that the request should go to
     *
     * @return the URL for the request
     */
    URL url();

    /**
     * The headers required for this request
     *
     * @return the map of headers for the request
     */
    Map<String, String> headers();

    /**
     * Any body entity that is required for the HTTP body. This could be a:
     * <ul>
     *     <li>string</li>
     *     <li>input stream</li>
     *     <li>a byte array</li>
     *     <li>a file</li>
     *     <li>a map of key pairs</li>
     * </ul>
     *
     * @return a object representing the HTTP body entity
     */
    Object entity();

    /**
     * If the body entity supplied should be compressed for transfer
     *
     * @return if the content should be compressed
     */
    boolean compressed();

    /**
     * If this request will be going through a proxy.
     *
     * @return enabled if proxy should be used.
     */
    boolean proxyEnabled();

    /**
     * The host name of the proxy to use if a proxy is enabled.
     *
     * @return the host of the proxy
     */
    String proxyHost();

    /**
     * The port of the proxy to use if a proxy is enabled.
     *
     * @return the port of the proxy.
     */
    int proxyPort();

    /**
     * The HTTP method for the request
     *
     * @return the HTTP method to use.
     */
    IHttpRequestBuilder.Method method();

    /**
     * The timeout for this request in a connection and socket
     *
     * @return the timeout in milliseconds
     */
    int timeout();

    /**
     * If the request requires HTTP authentication, the authentication method expected/required.
     *
     * @return the HTTP authentication method.
     */
    IHttpRequestBuilder.Auth auth();

    /**
     * If the request requires HTTP authentication, the user that should be put in the authentication
     *
     * @return the HTTP authentication user.
     */
    String user();

    /**
     * If the request requires HTTP authentication, the password that should be put in the authentication
     *
     * @return the HTTP authentication password.
     */
    String password();

    /**
     * If the request requires HTTP authentication for the proxy, the method required for the request
     *
     * @return the proxy HTTP authentication method.
     */
    IHttpRequestBuilder.Auth proxyAuth();

    /**
     * If the request requires HTTP authentication for the proxy, the user to use
     *
     * @return the proxy HTTP authentication user.
     */
    String proxyUser();

    /**
     * If the request requires HTTP authentication for the proxy, the password to use
     *
     * @return the proxy HTTP authentication password.
     */
    String proxyPassword();

    /**
     * The workstation that is required for HTTP proxy.
     *
     * @return the workstation.
     */
    String proxyWorkstation();

    /**
     * The domain that is required for the NTLM authentication.
     *
     * @return the domain.
     */
    String proxyDomain();

    /**
     * The encoding of the request entity.
     *
     * @return the encoding of the entity.
     */
    String encoding();

    /**
     * The content type of the request.
     *
     * @return the content type of the entity.
     */
    String contentType();
}
