package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.EventListener;
import java.util.Map;

import javax.servlet.Servlet;

/**
 * A Jetty 9.4 web application on loopback, port 0, for frameworks driven by posts within one session (a Vaadin UI,
 * a JSF form): one framework servlet whose classes come from a weaving loader, the context's init parameters,
 * listener and resource folder, and a client that keeps the session cookie. It runs in a ServletFramework, so each
 * request runs inside a tracked "WebRequest" transaction that the test reads after the request.
 */
public final class WebApp implements AutoCloseable {
    private final ServletFramework container;
    private String cookie;
    private String body;

    public WebApp(ClassLoader webAppLoader, Servlet servlet, String mapping, Map<String, String> initParameters, Path resourceBase,
                  EventListener listener) throws Exception {
        container = new ServletFramework(webAppLoader, servlet, mapping, initParameters, resourceBase, listener);
    }

    /**
     * Sends a request below the context (a post when content is given) in the session of the earlier ones, and
     * returns its master transaction once the request has ended.
     */
    public BaseTransaction send(String path, String contentType, String content, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(container.url(path)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (content != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content.getBytes("UTF-8"));
            }
        }
        assertEquals(expectedStatus, connection.getResponseCode());
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";", 2)[0];
        }
        body = ServletFramework.read(connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();
        return container.ended();
    }

    /**
     * The body of the last response.
     */
    public String body() {
        return body;
    }

    @Override
    public void close() throws Exception {
        container.close();
    }
}
