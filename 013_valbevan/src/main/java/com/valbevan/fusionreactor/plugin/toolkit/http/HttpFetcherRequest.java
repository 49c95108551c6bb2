package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link IHttpRequest} built by {@link HttpFetcherRequestBuilder}: a fixed copy of the builder's settings.
 */
class HttpFetcherRequest implements IHttpRequest {

    private final URL url;
    private final Map<String, String> headers;
    private final Object entity;
    private final boolean compressed;
    private final boolean proxyEnabled;
    private final String proxyHost;
    private final int proxyPort;
    private final IHttpRequestBuilder.Method method;
    private final int timeout;
    private final IHttpRequestBuilder.Auth auth;
    private final String user;
    private final String password;
    private final IHttpRequestBuilder.Auth proxyAuth;
    private final String proxyUser;
    private final String proxyPassword;
    private final String proxyWorkstation;
    private final String proxyDomain;
    private final String encoding;
    private final String contentType;

    HttpFetcherRequest(HttpFetcherRequestBuilder b) {
        this.url = b.url;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<String, String>(b.headers));
        this.entity = b.entity;
        this.compressed = b.compressed;
        this.proxyEnabled = b.proxyEnabled;
        this.proxyHost = b.proxyHost;
        this.proxyPort = b.proxyPort;
        this.method = b.method;
        this.timeout = b.timeout;
        this.auth = b.auth;
        this.user = b.user;
        this.password = b.password;
        this.proxyAuth = b.proxyAuth;
        this.proxyUser = b.proxyUser;
        this.proxyPassword = b.proxyPassword;
        this.proxyWorkstation = b.proxyWorkstation;
        this.proxyDomain = b.proxyDomain;
        this.encoding = b.encoding;
        this.contentType = b.contentType;
    }

    public URL url() {
        return url;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public Object entity() {
        return entity;
    }

    public boolean compressed() {
        return compressed;
    }

    public boolean proxyEnabled() {
        return proxyEnabled;
    }

    public String proxyHost() {
        return proxyHost;
    }

    public int proxyPort() {
        return proxyPort;
    }

    public IHttpRequestBuilder.Method method() {
        return method;
    }

    public int timeout() {
        return timeout;
    }

    public IHttpRequestBuilder.Auth auth() {
        return auth;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    public IHttpRequestBuilder.Auth proxyAuth() {
        return proxyAuth;
    }

    public String proxyUser() {
        return proxyUser;
    }

    public String proxyPassword() {
        return proxyPassword;
    }

    public String proxyWorkstation() {
        return proxyWorkstation;
    }

    public String proxyDomain() {
        return proxyDomain;
    }

    public String encoding() {
        return encoding;
    }

    public String contentType() {
        return contentType;
    }

    /**
     * @return the method and the URL, e.g. "POST https://host/path"
     */
    public String toString() {
        return method + " " + url;
    }
}
