package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.osgi.service.component.ComponentContext;

/**
 * The core's {@link IHttpFetcherService}: executes the requests of its builders with one pooled HTTP client. The
 * response body is read and dropped before execute returns, so every connection goes back to the pool at once.
 * <p>
 * A compressed request whose encoding is set carries an entity already compressed that way and is sent as it is,
 * with that Content-Encoding; without an encoding the entity is gzipped here. {@link IHttpRequestBuilder#enableProxy()}
 * uses the proxy of the configuration (fr.http.proxyHost, fr.http.proxyPort, fr.http.proxyAuthType,
 * fr.http.proxyUser, fr.http.proxyPassword, fr.http.proxyWorkstation, fr.http.proxyDomain).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IHttpFetcherService.class)
public class HttpFetcherService implements IHttpFetcherService {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IConfiguration configuration;

    private volatile CloseableHttpClient client;

    protected void activate(ComponentContext context) {
        client = HttpClients.createDefault();
    }

    protected void deactivate(ComponentContext context) {
        CloseableHttpClient c = client;
        client = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public IHttpRequestBuilder builder(String url) throws MalformedURLException {
        return builder(new URL(url));
    }

    public IHttpRequestBuilder builder(URL url) {
        return new HttpFetcherRequestBuilder(url, configuredProxy());
    }

    public IHttpResponse execute(String url) throws MalformedURLException, HttpException {
        return execute(new URL(url));
    }

    public IHttpResponse execute(URL url) throws HttpException {
        return execute(builder(url).build());
    }

    public IHttpResponse execute(IHttpRequest request) throws HttpException {
        CloseableHttpClient c = client;
        if (c == null) {
            throw new HttpException("The HTTP fetcher service is not active", null);
        }
        HttpRequestBase method;
        try {
            method = createMethod(request);
        } catch (URISyntaxException e) {
            throw new HttpException("Invalid URL " + request.url() + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new HttpException("Could not read the entity of " + request + ": " + e.getMessage(), e);
        }

        HttpClientContext httpContext = HttpClientContext.create();
        httpContext.setCredentialsProvider(credentials(request));
        method.setConfig(requestConfig(request));

        try {
            CloseableHttpResponse response = c.execute(method, httpContext);
            try {
                HttpFetcherResponse result = new HttpFetcherResponse(response);
                EntityUtils.consume(response.getEntity());
                return result;
            } finally {
                response.close();
            }
        } catch (IOException e) {
            throw new HttpException("Request " + request + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * @return the method of the request, with its headers and (for a POST) its entity
     */
    private HttpRequestBase createMethod(IHttpRequest request) throws URISyntaxException, IOException {
        HttpRequestBase method;
        IHttpRequestBuilder.Method m = request.method() == null ? IHttpRequestBuilder.Method.GET : request.method();
        switch (m) {
        case POST:
            HttpPost post = new HttpPost(request.url().toURI());
            post.setEntity(createEntity(request));
            method = post;
            break;
        case HEAD:
            method = new HttpHead(request.url().toURI());
            break;
        default:
            method = new HttpGet(request.url().toURI());
            break;
        }
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            method.setHeader(header.getKey(), header.getValue());
        }
        if (request.contentType() != null) {
            method.setHeader("Content-Type", request.contentType());
        }
        if (request.encoding() != null) {
            method.setHeader("Content-Encoding", request.encoding());
        } else if (request.compressed() && request.entity() != null && m == IHttpRequestBuilder.Method.POST) {
            method.setHeader("Content-Encoding", IHttpRequestBuilder.GZIP);
        }
        return method;
    }

    /**
     * @return the entity of the request: a string (UTF-8), bytes, a file, a stream or form fields; null without one.
     *         Its content type is the request's Content-Type header.
     */
    @SuppressWarnings("unchecked")
    private HttpEntity createEntity(IHttpRequest request) throws IOException {
        Object entity = request.entity();
        if (entity == null) {
            return null;
        }
        if (request.compressed() && request.encoding() == null) {
            return new ByteArrayEntity(gzip(entity));
        }
        if (entity instanceof byte[]) {
            return new ByteArrayEntity((byte[]) entity);
        }
        if (entity instanceof String) {
            return new StringEntity((String) entity, "UTF-8");
        }
        if (entity instanceof File) {
            return new FileEntity((File) entity);
        }
        if (entity instanceof InputStream) {
            return new InputStreamEntity((InputStream) entity);
        }
        if (entity instanceof Map) {
            return new UrlEncodedFormEntity(formFields((Map<String, String>) entity), "UTF-8");
        }
        throw new IOException("Unsupported entity type " + entity.getClass().getName());
    }

    private static List<NameValuePair> formFields(Map<String, String> fields) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
        }
        return pairs;
    }

    /**
     * @return the entity gzipped
     */
    @SuppressWarnings("unchecked")
    private static byte[] gzip(Object entity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        try {
            if (entity instanceof Map) {
                out.write(EntityUtils.toByteArray(new UrlEncodedFormEntity(formFields((Map<String, String>) entity), "UTF-8")));
            } else if (entity instanceof byte[]) {
                out.write((byte[]) entity);
            } else if (entity instanceof String) {
                out.write(((String) entity).getBytes("UTF-8"));
            } else if (entity instanceof File) {
                out.write(EntityUtils.toByteArray(new FileEntity((File) entity)));
            } else if (entity instanceof InputStream) {
                out.write(EntityUtils.toByteArray(new InputStreamEntity((InputStream) entity)));
            } else {
                throw new IOException("Unsupported entity type " + entity.getClass().getName());
            }
        } finally {
            out.close();
        }
        return bytes.toByteArray();
    }

    /**
     * @return the timeouts, the proxy and the preferred authentication schemes of the request
     */
    private static RequestConfig requestConfig(IHttpRequest request) {
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(request.timeout())
                .setConnectionRequestTimeout(request.timeout())
                .setSocketTimeout(request.timeout());
        String scheme = authScheme(request.auth());
        if (scheme != null) {
            config.setTargetPreferredAuthSchemes(Collections.singletonList(scheme));
        }
        if (request.proxyEnabled() && request.proxyHost() != null) {
            config.setProxy(new HttpHost(request.proxyHost(), request.proxyPort()));
            String proxyScheme = authScheme(request.proxyAuth());
            if (proxyScheme != null) {
                config.setProxyPreferredAuthSchemes(Collections.singletonList(proxyScheme));
            }
        }
        return config.build();
    }

    /**
     * @return the credentials for the server and for the proxy, as far as the request asks for authentication
     */
    private static CredentialsProvider credentials(IHttpRequest request) {
        CredentialsProvider provider = new BasicCredentialsProvider();
        if (authScheme(request.auth()) != null && request.user() != null) {
            URL url = request.url();
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            provider.setCredentials(new AuthScope(url.getHost(), port),
                    credentials(request.auth(), request.user(), request.password(), null, null));
        }
        if (request.proxyEnabled() && request.proxyHost() != null && authScheme(request.proxyAuth()) != null
                && request.proxyUser() != null) {
            provider.setCredentials(new AuthScope(request.proxyHost(), request.proxyPort()),
                    credentials(request.proxyAuth(), request.proxyUser(), request.proxyPassword(),
                            request.proxyWorkstation(), request.proxyDomain()));
        }
        return provider;
    }

    private static Credentials credentials(IHttpRequestBuilder.Auth auth, String user, String password,
            String workstation, String domain) {
        if (auth == IHttpRequestBuilder.Auth.NTLM) {
            return new NTCredentials(user, password, workstation, domain);
        }
        return new UsernamePasswordCredentials(user, password);
    }

    /**
     * @return the HTTP client's name of the authentication scheme, or null for none
     */
    private static String authScheme(IHttpRequestBuilder.Auth auth) {
        if (auth == null) {
            return null;
        }
        switch (auth) {
        case BASIC:
            return AuthSchemes.BASIC;
        case DIGEST:
            return AuthSchemes.DIGEST;
        case NTLM:
            return AuthSchemes.NTLM;
        default:
            return null;
        }
    }

    /**
     * @return the proxy of the configuration, or null when no proxy host is configured
     */
    private HttpFetcherRequestBuilder.ProxySettings configuredProxy() {
        IConfiguration config = configuration;
        if (config == null) {
            return null;
        }
        String host = config.getStringValue("fr.http.proxyHost");
        if (host == null || host.trim().length() == 0) {
            return null;
        }
        String port = config.getStringValue("fr.http.proxyPort");
        int portNumber = (port == null || port.trim().length() == 0) ? 1080 : Integer.parseInt(port.trim());
        String authType = config.getStringValue("fr.http.proxyAuthType");
        IHttpRequestBuilder.Auth auth = IHttpRequestBuilder.Auth.NONE;
        if (authType != null && authType.trim().length() > 0) {
            try {
                auth = IHttpRequestBuilder.Auth.valueOf(authType.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                auth = IHttpRequestBuilder.Auth.NONE;
            }
        }
        return new HttpFetcherRequestBuilder.ProxySettings(host.trim(), portNumber, auth,
                config.getStringValue("fr.http.proxyUser"), config.getEncodedValue("fr.http.proxyPassword"),
                config.getStringValue("fr.http.proxyWorkstation"), config.getStringValue("fr.http.proxyDomain"));
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
