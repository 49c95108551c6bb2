package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.mixins.fusionreactor.api.okhttp.OkHttpCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse;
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
        public void executeInsideATransactionIsAnOkHttpChildWithUrlAndStatus() throws Exception {
            HttpServer server = WovenLibrary.loopbackServer("/stock", 404, "missing");
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stock";
                Callable<Integer> get = WovenLibrary.wovenCall(Get.class, url + "?sku=AB-1",
                    WovenLibrary.mixinTransformer(OkHttpCall.class, OkHttpRequest.class, OkHttpResponse.class), "okhttp3.");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(404, status);
                BaseTransaction call = WovenLibrary.assertOneGetChild(request, "OkHttp", url, "sku=AB-1");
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
