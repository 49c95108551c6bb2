package com.valbevan.fusionreactor.agent.pointcuts.frameworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * A Jetty 9.4 servlet container on loopback, port 0, running one framework servlet whose classes come from a weaving
 * loader (the context's class loader, as a web application's), or one framework filter. Each request runs inside a tracked "WebRequest"
 * transaction, the master transaction the servlet container's request gives the framework's pointcuts; the test
 * reads it after the request. WebApp (vaadin) runs its web applications in one.
 */
public final class ServletFramework implements AutoCloseable {
    private final Server server = new Server();
    private final BlockingQueue<BaseTransaction> requests = new LinkedBlockingQueue<BaseTransaction>();
    private final int port;

    public ServletFramework(ClassLoader webAppLoader, Servlet servlet, String mapping) throws Exception {
        this(webAppLoader, servlet, null, mapping, null, null, null);
    }

    /**
     * A container whose requests go through the framework's filter.
     */
    public ServletFramework(ClassLoader webAppLoader, Filter filter, String mapping) throws Exception {
        this(webAppLoader, null, filter, mapping, null, null, null);
    }

    /**
     * A container whose servlet and context get the init parameters, and whose context gets the resource folder and
     * the listener where given.
     */
    public ServletFramework(ClassLoader webAppLoader, Servlet servlet, String mapping, Map<String, String> initParameters,
                            Path resourceBase, EventListener listener) throws Exception {
        this(webAppLoader, servlet, null, mapping, initParameters, resourceBase, listener);
    }

    private ServletFramework(ClassLoader webAppLoader, Servlet servlet, Filter filter, String mapping, Map<String, String> initParameters,
                             Path resourceBase, EventListener listener) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/shop");
        context.setClassLoader(webAppLoader);
        if (initParameters != null) {
            context.getInitParams().putAll(initParameters);
        }
        if (resourceBase != null) {
            context.setResourceBase(resourceBase.toString());
        }
        if (listener != null) {
            context.addEventListener(listener);
        }
        context.addFilter(new FilterHolder(new WebRequest()), "/*", EnumSet.of(DispatcherType.REQUEST));
        if (filter != null) {
            context.addFilter(new FilterHolder(filter), mapping, EnumSet.of(DispatcherType.REQUEST));
        } else {
            ServletHolder holder = new ServletHolder(servlet);
            if (initParameters != null) {
                holder.setInitParameters(initParameters);
            }
            holder.setInitOrder(1);
            context.addServlet(holder, mapping);
        }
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
     * The URL of a path below the context.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + port + "/shop" + path;
    }

    /**
     * GETs the path below the context and returns the request's master transaction once the request has ended.
     */
    public BaseTransaction get(String path, int expectedStatus) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        assertEquals(expectedStatus, connection.getResponseCode());
        InputStream in = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
        read(in);
        connection.disconnect();
        return ended();
    }

    /**
     * The master transaction of the next request to end.
     */
    public BaseTransaction ended() throws InterruptedException {
        BaseTransaction request = requests.poll(20, TimeUnit.SECONDS);
        assertNotNull("the request ended", request);
        return request;
    }

    /**
     * The text of a response body, the stream closed.
     */
    public static String read(InputStream in) throws IOException {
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
