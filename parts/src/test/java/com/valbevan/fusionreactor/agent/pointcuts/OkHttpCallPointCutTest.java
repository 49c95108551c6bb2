package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.mixins.fusionreactor.api.okhttp.OkHttpCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.Test;

/**
 * OkHttp 4 woven by the agent's mixin and pointcut transformers: a call executed inside a running transaction is an
 * OkHttp sub-transaction with its method, URL and status.
 */
public class OkHttpCallPointCutTest {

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
        public void executeInsideATransactionIsAnOkHttpChildWithUrlAndStatus() throws Exception {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/stock", exchange -> {
                byte[] body = "missing".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stock";
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(OkHttpCall.class, OkHttpRequest.class, OkHttpResponse.class),
                    WovenLibrary.pointCutTransformer()}, "okhttp3.", Get.class.getName());
                Callable<Integer> get = (Callable<Integer>) loader.loadClass(Get.class.getName()).getConstructor(String.class)
                    .newInstance(url + "?sku=AB-1");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(404, status);
                List<BaseTransaction> calls = request.getChildren("OkHttp");
                assertEquals(1, calls.size());
                BaseTransaction call = calls.get(0);
                assertSame(request, call.getParent());
                assertTrue(call.isFinished());
                assertEquals("GET", call.getSubFlavour());
                assertEquals(url, call.getDescription());
                assertEquals("sku=AB-1", call.getProperty("QueryString"));
                assertEquals(404, call.getProperty("StatusCode"));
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
            OkHttpClient client = new OkHttpClient();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.code();
            } finally {
                client.dispatcher().executorService().shutdown();
                client.connectionPool().evictAll();
            }
        }
    }
}
