package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.plugin.toolkit.http.exceptions.AuthSchemeNotFoundException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Fetches one URL, as often as asked: a GET, or a form POST once a post parameter is set. The
 * status of the last fetch is kept for {@link #getStatusCode()}. Requests may go through an HTTP
 * proxy ({@link #configureProxy}) and carry credentials for the server
 * ({@link #addAuthentication}).
 */
public class HTTPFetcher {

    /**
     * The timeout of {@link #fetchData()}, in milliseconds.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    private final URL url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
    private final CredentialsProvider credentials = new BasicCredentialsProvider();

    private HttpHost proxy = null;
    private String proxyAuthScheme = null;

    private int statusCode = -1;
    private String statusText = null;

    public HTTPFetcher(URL url) {
        this.url = url;
    }

    /**
     * Sends the requests through an HTTP proxy.
     *
     * @param host        the proxy host
     * @param port        the proxy port; 1080 when null or empty
     * @param user        the proxy user, or null
     * @param password    the proxy password, or null
     * @param authType    "None", "Basic", "Digest" or "NTLM" (any case); null or empty means
     *                    "None"
     * @param workstation the workstation, for NTLM
     * @param domain      the domain, for NTLM
     * @throws AuthSchemeNotFoundException if authType is none of these; the proxy is then not used
     */
    public void configureProxy(String host, String port, String user, String password, String authType,
                               String workstation, String domain) throws AuthSchemeNotFoundException {
        String scheme;
        if (authType == null || authType.length() == 0 || authType.equalsIgnoreCase("none")) {
            scheme = null;
        } else if (authType.equalsIgnoreCase("basic")) {
            scheme = AuthSchemes.BASIC;
        } else if (authType.equalsIgnoreCase("digest")) {
            scheme = AuthSchemes.DIGEST;
        } else if (authType.equalsIgnoreCase("ntlm")) {
            scheme = AuthSchemes.NTLM;
        } else {
            throw new AuthSchemeNotFoundException("Unknown proxy authentication type: " + authType);
        }
        int portNumber = (port == null || port.length() == 0) ? 1080 : Integer.parseInt(port.trim());
        proxy = new HttpHost(host, portNumber);
        proxyAuthScheme = scheme;
        if (scheme != null && user != null) {
            AuthScope scope = new AuthScope(host, portNumber);
            if (scheme.equals(AuthSchemes.NTLM)) {
                credentials.setCredentials(scope, new NTCredentials(user, password, workstation, domain));
            } else {
                credentials.setCredentials(scope, new UsernamePasswordCredentials(user, password));
            }
        }
    }

    /**
     * Sends the header with every request.
     */
    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Adds a form parameter; the requests are then POSTs of the form.
     */
    public void setPostParameter(String name, String value) {
        postParameters.add(new BasicNameValuePair(name, value));
    }

    /**
     * Answers the server's authentication challenges (Basic, Digest or NTLM) with these
     * credentials.
     */
    public void addAuthentication(String user, String password) {
        AuthScope scope = new AuthScope(url.getHost(), port());
        credentials.setCredentials(scope, new NTCredentials(user, password, null, null));
    }

    /**
     * Fetches with a timeout of {@link #DEFAULT_TIMEOUT} ms.
     *
     * @see #fetchData(int)
     */
    public String fetchData() {
        return fetchData(DEFAULT_TIMEOUT);
    }

    /**
     * Fetches the URL.
     *
     * @param timeout the connect and read timeout, in milliseconds
     * @return the response body (whatever the status), or null when no response came; the status
     * is then -1
     */
    public String fetchData(int timeout) {
        statusCode = -1;
        statusText = null;

        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout);
        if (proxy != null) {
            config.setProxy(proxy);
            if (proxyAuthScheme != null) {
                config.setProxyPreferredAuthSchemes(Collections.singletonList(proxyAuthScheme));
            }
        }

        HttpRequestBase request;
        try {
            if (postParameters.isEmpty()) {
                request = new HttpGet(url.toURI());
            } else {
                HttpPost post = new HttpPost(url.toURI());
                post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
                request = post;
            }
        } catch (Exception e) {
            statusText = e.toString();
            return null;
        }
        request.setConfig(config.build());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }

        CloseableHttpClient client = HttpClients.custom()
                .setDefaultCredentialsProvider(credentials)
                .build();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                statusCode = response.getStatusLine().getStatusCode();
                statusText = response.getStatusLine().getReasonPhrase();
                HttpEntity entity = response.getEntity();
                return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            } finally {
                response.close();
            }
        } catch (IOException e) {
            statusCode = -1;
            statusText = e.toString();
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * @return the HTTP status of the last fetch, or -1 if it got no response
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the status of the last fetch as text, for example "404 Not Found", or the reason no
     * response came
     */
    public String getStatusCodeString() {
        if (statusCode == -1) {
            return statusText == null ? "no response" : statusText;
        }
        return statusText == null ? String.valueOf(statusCode) : statusCode + " " + statusText;
    }

    private int port() {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }
}
