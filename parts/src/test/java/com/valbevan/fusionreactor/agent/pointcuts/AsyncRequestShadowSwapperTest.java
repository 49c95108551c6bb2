package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.agent.pointcuts.frameworks.ServletFramework;
import com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.ShadowServletRequest;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.ShadowServletResponse;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.URL;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Jetty 9.4 woven by the agent's pointcut transformer, its requests run through the agent's request handler: a request
 * whose servlet went asynchronous keeps the container's request and response behind the agent's proxies when the
 * handler has finished, and the asynchronous work's AsyncContext.complete lays the shadows down in their place.
 */
public class AsyncRequestShadowSwapperTest {

    @Test
    public void completeSwapsToTheShadowsInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void asyncCompleteLaysDownTheShadowRequestAndResponse() throws Exception {
            WovenLibrary.installAgent();
            J2eeTestSupport.configureActive("true");
            ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                WovenLibrary.pointCutTransformer()}, "org.eclipse.jetty.", App.class.getName());
            Deferred servlet = new Deferred();
            try (AutoCloseable app = (AutoCloseable) loader.loadClass(App.class.getName()).getConstructor(HttpServlet.class)
                .newInstance(servlet)) {
                CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
                    try {
                        return ServletFramework.read(new URL("http://127.0.0.1:" + ((IntSupplier) app).getAsInt() + "/order").openStream());
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                Object[] seen = servlet.seen.poll(10, TimeUnit.SECONDS);
                assertTrue("the agent's handler has finished", servlet.handled.poll(10, TimeUnit.SECONDS));
                ServletRequestWrapper request = (ServletRequestWrapper) seen[0];
                ServletResponseWrapper response = (ServletResponseWrapper) seen[1];
                assertFalse("the container's request stays while the work runs", request.getRequest() instanceof ShadowServletRequest);

                AsyncContext async = (AsyncContext) seen[2];
                async.getResponse().getWriter().write("paid");
                async.complete();
                assertTrue(request.getRequest() instanceof ShadowServletRequest);
                assertTrue(response.getResponse() instanceof ShadowServletResponse);
                assertEquals("paid", answer.get(10, TimeUnit.SECONDS));
            } finally {
                J2eeTestSupport.configureActive("false");
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The application's servlet: it goes asynchronous and leaves its request, response and AsyncContext to the test,
     * which learns from it too when the agent's handler has finished.
     */
    public static class Deferred extends HttpServlet {
        final BlockingQueue<Object[]> seen = new ArrayBlockingQueue<Object[]>(1);
        public final BlockingQueue<Boolean> handled = new ArrayBlockingQueue<Boolean>(1);

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            seen.add(new Object[] {req, resp, req.startAsync()});
        }
    }

    /**
     * The application's server, loaded with the woven library: each request goes through the agent's request handler,
     * as the woven filter chains call it.
     */
    public static class App implements IntSupplier, AutoCloseable {
        private final Server server = new Server();

        public App(final HttpServlet servlet) throws Exception {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler();
            FilterHolder agent = new FilterHolder(new Filter() {
                @Override
                public void init(FilterConfig filterConfig) {
                }

                @Override
                public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                    new FusionReactorRequestHandler().handle(request, response, chain);
                    ((Deferred) servlet).handled.add(true);
                }

                @Override
                public void destroy() {
                }
            });
            agent.setAsyncSupported(true);
            context.addFilter(agent, "/*", EnumSet.of(DispatcherType.REQUEST));
            ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            context.addServlet(holder, "/order");
            server.setHandler(context);
            server.start();
        }

        @Override
        public int getAsInt() {
            return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }

        @Override
        public void close() throws Exception {
            server.stop();
        }
    }
}
