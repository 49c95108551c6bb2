package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod;
import java.mixins.fusionreactor.api.httpclient.old.HttpClient;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.httpclient.old.URI;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

/**
 * Commons HttpClient 3.1 woven by the agent's mixin and pointcut transformers: a method executed inside a running
 * transaction is an HttpClient sub-transaction with its URL, method, query and status.
 */
public class HttpClient3ExecuteMethodPointcutTest {

    @Test
    public void executeMethodIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void executeMethodInsideATransactionIsAnHttpClientChildWithUrlAndStatus() throws Exception {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/orders", exchange -> {
                byte[] body = "missing".getBytes("UTF-8");
                exchange.sendResponseHeaders(404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(HttpMethod.class, HttpClient.class, URI.class, EntityEnclosingMethod.class,
                        NameValuePair.class),
                    WovenLibrary.pointCutTransformer()}, "org.apache.commons.httpclient.", Get.class.getName());
                Callable<Integer> get = (Callable<Integer>) loader.loadClass(Get.class.getName()).getConstructor(String.class)
                    .newInstance(url + "?id=7");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(404, status);
                List<BaseTransaction> calls = request.getChildren("HttpClient");
                assertEquals(1, calls.size());
                BaseTransaction call = calls.get(0);
                assertSame(request, call.getParent());
                assertTrue(call.isFinished());
                assertEquals("GET", call.getSubFlavour());
                assertEquals(url, call.getDescription());
                assertEquals("id=7", call.getProperty("QueryString"));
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
            GetMethod get = new GetMethod(url);
            try {
                return new org.apache.commons.httpclient.HttpClient().executeMethod(get);
            } finally {
                get.releaseConnection();
            }
        }
    }
}
