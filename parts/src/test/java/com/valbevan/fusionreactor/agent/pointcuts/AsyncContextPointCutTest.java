package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Jetty 9.4 woven by the agent's pointcut transformer with the asynchronous servlet pointcuts switched on in the agent
 * properties (both are off by default): startAsync stores the running request transaction and the start time on the
 * request, and complete, on the thread that ends the asynchronous work, records an Async transaction linked both ways
 * to the request and dated back to startAsync.
 */
public class AsyncContextPointCutTest {

    @Test
    public void completeIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void completedAsyncRequestIsAnAsyncTransactionLinkedToTheRequest() throws Exception {
            WovenLibrary.installAgent();
            try {
                Properties agentProperties = new Properties();
                agentProperties.setProperty(AsyncContextPointCut.class.getName(), "true");
                agentProperties.setProperty(ServletRequestPointCut.class.getName(), "true");
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer(agentProperties)}, "org.eclipse.jetty.", App.class.getName());
                Deferred servlet = new Deferred();
                try (AutoCloseable app = (AutoCloseable) loader.loadClass(App.class.getName()).getConstructor(HttpServlet.class)
                    .newInstance(servlet)) {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ((IntSupplier) app).getAsInt()
                        + "/order").openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        assertEquals("paid", new String(readAll(in), "UTF-8"));
                    }

                    Object[] seen = servlet.seen.poll(10, TimeUnit.SECONDS);
                    BaseTransaction request = (BaseTransaction) seen[0];
                    List<BaseTransaction> links = request.getDirectLinks();
                    assertEquals(1, links.size());
                    BaseTransaction async = links.get(0);
                    assertEquals("Async", async.getFlavor());
                    assertEquals(null, async.getParent());
                    assertEquals(request, async.getDirectLinks().get(0));
                    assertEquals("Asynchronous Processing", async.getDescription());
                    assertEquals(((Long) seen[1]).longValue(), async.getStartTime());
                    long deadline = System.currentTimeMillis() + 10000;
                    while (!async.isFinished()) {
                        if (System.currentTimeMillis() > deadline) {
                            fail("the async transaction did not end");
                        }
                        Thread.yield();
                    }
                }
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The application's servlet: the request runs in a transaction (as the agent's servlet tracking runs it) and hands
     * its answer to asynchronous work that completes it.
     */
    public static class Deferred extends HttpServlet {
        final BlockingQueue<Object[]> seen = new ArrayBlockingQueue<Object[]>(1);

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
            AsyncContext async = req.startAsync();
            seen.add(new Object[] {request, req.getAttribute("__FusionReactor_Async_Start_Time")});
            async.start(() -> {
                try {
                    resp.getWriter().write("paid");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                async.complete();
            });
            request.close();
        }
    }

    /**
     * The application's server, loaded with the woven library.
     */
    public static class App implements IntSupplier, AutoCloseable {
        private final Server server = new Server();

        public App(HttpServlet servlet) throws Exception {
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler();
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
