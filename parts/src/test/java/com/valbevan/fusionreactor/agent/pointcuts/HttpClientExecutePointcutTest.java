package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

/**
 * Apache HttpClient 4.5 woven by the agent's mixin and pointcut transformers: a request executed inside a running
 * transaction is an HttpClient sub-transaction with its URL, method, query and status.
 */
public class HttpClientExecutePointcutTest {

    @Test
    public void executeIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    @Test
    public void eachListedInclusionCodeIsAnError() throws Exception {
        AgentImplementationHook.setTransit(new Transit());
        ConfigurationHook.setConfiguration(new ConfigurationHook() {
            public String getStringValueOrDefault(String key, String def) {
                return "request.statuscode.inclusions".equals(key) ? "500,503" : def;
            }
        });
        BaseTransaction call = new TrackedTransaction();
        try {
            AHttpClientTrackingUtil.setInError(call, 503);
            assertTrue(call.isInError());
        } finally {
            call.close();
            ConfigurationHook.setConfiguration(null);
            AgentImplementationHook.setTransit(null);
        }
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void executeInsideATransactionIsAnHttpClientChildWithUrlAndStatus() throws Exception {
            HttpServer server = WovenLibrary.loopbackServer("/orders", 201, "created");
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
                Callable<Integer> get = WovenLibrary.wovenCall(Get.class, url + "?id=7", WovenLibrary.mixinTransformer(HttpRequest.class,
                    HttpResponse.class, HttpMessage.class, InternalHttpClient.class), "org.apache.http.");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(201, status);
                // one sub-transaction for the nested execute calls
                BaseTransaction call = WovenLibrary.assertOneGetChild(request, "HttpClient", url, "id=7");
                assertEquals(201, call.getProperty("StatusCode"));
            } finally {
                WovenLibrary.uninstallAgent();
                server.stop(0);
            }
        }

        @Test
        public void serverErrorFlagsTheCallAsAnErrorWithTheDefaultSettings() throws Exception {
            HttpServer server = WovenLibrary.loopbackServer("/orders", 500, "failed");
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
                Callable<Integer> get = WovenLibrary.wovenCall(Get.class, url + "?id=8", WovenLibrary.mixinTransformer(HttpRequest.class,
                    HttpResponse.class, HttpMessage.class, InternalHttpClient.class), "org.apache.http.");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                assertEquals(500, (int) get.call());
                request.close();

                BaseTransaction call = WovenLibrary.assertOneGetChild(request, "HttpClient", url, "id=8");
                assertTrue("a 500 answer is an error", call.isInError());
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
