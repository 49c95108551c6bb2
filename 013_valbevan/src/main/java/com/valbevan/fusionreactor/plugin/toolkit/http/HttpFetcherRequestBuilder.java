package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link IHttpRequestBuilder} of the {@link HttpFetcherService}. A request is a GET without a body, a timeout of
 * {@link HTTPFetcher#DEFAULT_TIMEOUT} ms, no authentication and no proxy until set otherwise.
 */
class HttpFetcherRequestBuilder implements IHttpRequestBuilder {

    /**
     * The proxy of the instance's configuration, used by {@link #enableProxy()}; null when none is configured.
     */
    private final ProxySettings configuredProxy;

    URL url;
    Map<String, String> headers = new LinkedHashMap<String, String>();
    Object entity;
    boolean compressed;
    boolean proxyEnabled;
    String proxyHost;
    int proxyPort = -1;
    Method method = Method.GET;
    int timeout = HTTPFetcher.DEFAULT_TIMEOUT;
    Auth auth = Auth.NONE;
    String user;
    String password;
    Auth proxyAuth = Auth.NONE;
    String proxyUser;
    String proxyPassword;
    String proxyWorkstation;
    String proxyDomain;
    String encoding;
    String contentType;

    HttpFetcherRequestBuilder(URL url, ProxySettings configuredProxy) {
        this.url = url;
        this.configuredProxy = configuredProxy;
    }

    public IHttpRequestBuilder withHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public IHttpRequestBuilder withHeaders(Map<String, String> headers) {
        this.headers = new LinkedHashMap<String, String>(headers);
        return this;
    }

    public IHttpRequestBuilder withEntity(String entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity(InputStream entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity(File entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity(Map<String, String> entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withEntity(byte[] entity) {
        this.entity = entity;
        return this;
    }

    public IHttpRequestBuilder withMethod(Method method) {
        this.method = method;
        return this;
    }

    public IHttpRequestBuilder withCompression() {
        this.compressed = true;
        return this;
    }

    public IHttpRequestBuilder withContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public IHttpRequestBuilder withEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public IHttpRequestBuilder withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public IHttpRequestBuilder enableAuth(Auth auth, String user, String password) {
        this.auth = auth;
        this.user = user;
        this.password = password;
        return this;
    }

    /**
     * Uses the proxy of the instance's configuration (fr.http.proxyHost, fr.http.proxyPort), with the authentication
     * configured for it. Without a configured proxy host the request goes direct.
     */
    public IHttpRequestBuilder enableProxy() {
        if (configuredProxy == null) {
            return this;
        }
        return enableProxy(configuredProxy.host, configuredProxy.port, configuredProxy.auth, configuredProxy.user,
                configuredProxy.password, configuredProxy.workstation, configuredProxy.domain);
    }

    public IHttpRequestBuilder enableProxy(String host, int port) {
        return enableProxy(host, port, Auth.NONE, null, null, null, null);
    }

    public IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password) {
        return enableProxy(host, port, auth, user, password, null, null);
    }

    public IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password,
            String workstation, String domain) {
        this.proxyEnabled = true;
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyAuth = auth == null ? Auth.NONE : auth;
        this.proxyUser = user;
        this.proxyPassword = password;
        this.proxyWorkstation = workstation;
        this.proxyDomain = domain;
        return this;
    }

    public IHttpRequest build() {
        return new HttpFetcherRequest(this);
    }

    /**
     * A proxy read from the configuration.
     */
    static class ProxySettings {
        final String host;
        final int port;
        final Auth auth;
        final String user;
        final String password;
        final String workstation;
        final String domain;

        ProxySettings(String host, int port, Auth auth, String user, String password, String workstation,
                String domain) {
            this.host = host;
            this.port = port;
            this.auth = auth;
            this.user = user;
            this.password = password;
            this.workstation = workstation;
            this.domain = domain;
        }
    }
}
