package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;

import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

/**
 * Apache HttpClient 4.5 woven by the agent's pointcut transformer: a request executed inside a running transaction
 * is an HTTPClient sub-transaction with its URL, method and status.
 */
public class HTTPClient4ExecuteMethodPointCutTest {

    @Test
    public void executeIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void executeInsideATransactionIsAnHttpClientChildWithUrlAndStatus() throws Exception {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/orders", exchange -> {
                byte[] body = "created".getBytes("UTF-8");
                exchange.sendResponseHeaders(201, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders?id=7";
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(),
                    new ClassFileTransformer[] {new PointCutTransformer(new Properties())}, "org.apache.http.", Get.class.getName());
                Callable<Integer> get = (Callable<Integer>) loader.loadClass(Get.class.getName()).getConstructor(String.class)
                    .newInstance(url);

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(201, status);
                List<BaseTransaction> calls = request.getChildren("HTTPClient");
                assertEquals("one sub-transaction for the nested execute calls", 1, calls.size());
                BaseTransaction call = calls.get(0);
                assertSame(request, call.getParent());
                assertTrue(call.isFinished());
                assertEquals("GET", call.getSubFlavour());
                assertEquals(url, call.getDescription());
                assertEquals("201", call.getProperty("StatusCode"));
            } finally {
                WovenLibrary.uninstallAgent();
                server.stop(0);
            }
        }
    }

    /**
     * The application's call, loaded with the woven library.
     */
    public static class Get implements Callable<Integer> {
        private final String url;

        public Get(String url) {
            this.url = url;
        }

        @Override
        public Integer call() throws Exception {
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                return response.getStatusLine().getStatusCode();
            }
        }
    }
}
