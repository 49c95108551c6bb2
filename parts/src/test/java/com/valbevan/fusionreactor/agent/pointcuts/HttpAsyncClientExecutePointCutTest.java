package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

import java.lang.instrument.ClassFileTransformer;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.BasicFuture;
import java.mixins.fusionreactor.api.httpclient.FutureWrapper;
import java.mixins.fusionreactor.api.httpclient.HttpEntity;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpHost;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.mixins.fusionreactor.api.httpclient.async.HttpAsyncRequestProducer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

/**
 * Apache HttpAsyncClient 4.1 woven by the agent's mixin and pointcut transformers: an async request executed inside a
 * running transaction is an HttpClient sub-transaction with its URL, method and query, linked to the callback
 * transaction that its future completes in, which holds the status.
 */
public class HttpAsyncClientExecutePointCutTest {

    @Test
    public void asyncExecuteIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void asyncExecuteIsAnHttpClientChildLinkedToItsCallbackWithStatus() throws Exception {
            HttpServer server = WovenLibrary.loopbackServer("/orders", 202, "accepted");
            WovenLibrary.installAgent();
            // premain hands the woven code the transaction factory too: the pointcut and the future open theirs with it
            Management.setTransactionFactory(new TransactionFactoryImpl());
            try {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/orders";
                Callable<Integer> get = WovenLibrary.wovenCall(Get.class, url + "?id=7", WovenLibrary.mixinTransformer(HttpRequest.class,
                    HttpResponse.class, HttpMessage.class, HttpEntity.class, HttpEntityEnclosingRequest.class, HttpHost.class,
                    InternalHttpClient.class, AbstractHttpClient.class, BasicFuture.class, FutureWrapper.class,
                    HttpAsyncRequestProducer.class), "org.apache.http.");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                int status = get.call();
                request.close();

                assertEquals(202, status);
                BaseTransaction call = WovenLibrary.assertOneGetChild(request, "HttpClient", url, "id=7");

                List<BaseTransaction> links = call.getDirectLinks();
                assertEquals(1, links.size());
                BaseTransaction callback = links.get(0);
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                while (!callback.isFinished() && System.nanoTime() < deadline) {
                    Thread.yield();
                }
                assertTrue("the callback closes once the future has completed", callback.isFinished());
                assertEquals("Callback", callback.getSubFlavour());
                assertEquals("Callback: " + url, callback.getDescription());
                assertEquals(202, callback.getProperty("StatusCode"));
            } finally {
                Management.setTransactionFactory(null);
                WovenLibrary.uninstallAgent();
                server.stop(0);
            }
        }

        @Test
        @SuppressWarnings("unchecked")
        public void aCompletedFutureIsNamedAfterItsCallback() throws Exception {
            WovenLibrary.installAgent();
            Management.setTransactionFactory(new TransactionFactoryImpl());
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(HttpResponse.class, HttpMessage.class, HttpEntity.class,
                        HttpEntityEnclosingRequest.class, BasicFuture.class)}, "org.apache.http.", Completion.class.getName());
                Object[] futureAndResponse = ((Callable<Object[]>) loader.loadClass(Completion.class.getName()).newInstance()).call();
                Object future = futureAndResponse[0];
                ((BasicFuture.FRBasicFuture) future).$fr$setTxn(Management.getTransactionFactory().createTransaction("WebRequest", true));
                Object[] args = {"org/apache/http/concurrent/BasicFuture", future, "completed", "(Ljava/lang/Object;)Z",
                    new Object[] {futureAndResponse[1]}, null, future.getClass(), 1, 0, null};

                TransactionAdvice advice = new HTTPClientBasicFuturePointCut().getAdvice(args);
                advice.start(args);
                advice.finish(args);

                assertEquals(Completion.Callback.class.getName() + ".completed", advice.getTransaction().getTransactionName().getName());
            } finally {
                Management.setTransactionFactory(null);
                WovenLibrary.uninstallAgent();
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
            try (CloseableHttpAsyncClient client = HttpAsyncClients.createDefault()) {
                client.start();
                return client.execute(new HttpGet(url), null).get(10, TimeUnit.SECONDS).getStatusLine().getStatusCode();
            }
        }
    }

    /**
     * A future of the woven library with an application callback, and a response it completes with.
     */
    public static class Completion implements Callable<Object[]> {
        @Override
        public Object[] call() {
            return new Object[] {new org.apache.http.concurrent.BasicFuture<org.apache.http.HttpResponse>(new Callback()),
                new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK")};
        }

        public static class Callback implements FutureCallback<org.apache.http.HttpResponse> {
            @Override
            public void completed(org.apache.http.HttpResponse result) {
            }

            @Override
            public void failed(Exception ex) {
            }

            @Override
            public void cancelled() {
            }
        }
    }
}
