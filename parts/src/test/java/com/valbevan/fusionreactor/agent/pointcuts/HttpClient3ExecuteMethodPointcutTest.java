package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.mixins.fusionreactor.api.httpclient.old.EntityEnclosingMethod;
import java.mixins.fusionreactor.api.httpclient.old.HttpClient;
import java.mixins.fusionreactor.api.httpclient.old.HttpMethod;
import java.mixins.fusionreactor.api.httpclient.old.URI;
import java.mixins.fusionreactor.api.httpclient.shared.NameValuePair;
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
            HTTPClientExecuteMethodPointCut.setInError(call, "503");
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
        public void executeMethodInsideATransactionIsAnHttpClientChildWithUrlAndStatus() throws Exception {
            HttpServer server = WovenLibrary.loopbackServer("/orders", 404, "missing");
            WovenLibrary.installAgent();
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
                Callable<Integer> get = WovenLibrary.wovenCall(Get.class, url + "?id=7", WovenLibrary.mixinTransformer(HttpMethod.class,
                    HttpClient.class, URI.class, EntityEnclosingMethod.class, NameValuePair.class), "org.apache.commons.httpclient.");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(404, status);
                BaseTransaction call = WovenLibrary.assertOneGetChild(request, "HttpClient", url, "id=7");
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
