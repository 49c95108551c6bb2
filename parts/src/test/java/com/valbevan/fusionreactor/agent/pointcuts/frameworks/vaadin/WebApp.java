package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vaadin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A Jetty 9.4 web application on loopback, port 0, for frameworks driven by posts within one session (a Vaadin UI,
 * a JSF form): one framework servlet whose classes come from a weaving loader, the context's init parameters,
 * listener and resource folder, and a client that keeps the session cookie. As in ServletFramework, each request
 * runs inside a tracked "WebRequest" transaction that the test reads after the request.
 */
public final class WebApp implements AutoCloseable {
    private final Server server = new Server();
    private final BlockingQueue<BaseTransaction> requests = new LinkedBlockingQueue<BaseTransaction>();
    private final int port;
    private String cookie;
    private String body;

    public WebApp(ClassLoader webAppLoader, Servlet servlet, String mapping, Map<String, String> initParameters, Path resourceBase,
                  EventListener listener) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/shop");
        context.setClassLoader(webAppLoader);
        context.getInitParams().putAll(initParameters);
        if (resourceBase != null) {
            context.setResourceBase(resourceBase.toString());
        }
        if (listener != null) {
            context.addEventListener(listener);
        }
        context.addFilter(new FilterHolder(new WebRequest()), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameters(initParameters);
        holder.setInitOrder(1);
        context.addServlet(holder, mapping);
        server.setHandler(context);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(webAppLoader);
        try {
            server.start();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        port = connector.getLocalPort();
    }

    /**
     * Sends a request below the context (a post when content is given) in the session of the earlier ones, and
     * returns its master transaction once the request has ended.
     */
    public BaseTransaction send(String path, String contentType, String content, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/shop" + path).openConnection();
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
        body = read(connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();
        BaseTransaction request = requests.poll(20, TimeUnit.SECONDS);
        assertNotNull("the request ended", request);
        return request;
    }

    /**
     * The body of the last response.
     */
    public String body() {
        return body;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /**
     * Opens the container request's transaction around the rest of the chain.
     */
    private final class WebRequest implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            BaseTransaction transaction = new TrackedTransaction("WebRequest", true, true);
            try {
                chain.doFilter(request, response);
            } finally {
                transaction.close();
                requests.add(transaction);
            }
        }

        @Override
        public void destroy() {
        }
    }
}
