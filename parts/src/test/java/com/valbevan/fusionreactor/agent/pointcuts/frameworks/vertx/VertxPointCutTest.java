package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.transformer.MixinTransformer;
import com.valbevan.fusionreactor.agent.transformer.Transformers;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Vert.x 2 woven by the agent's mixin transformer (its request, response and message classes take the
 * api.vertx mixin interfaces) and pointcut transformer, both turned on by their agent properties: an HTTP request is a
 * Vertx "HttpRequest" transaction named by its path (VertxHttpRequestPointCut), a send on the event bus a "SendOrPub"
 * transaction named by the address (VertxSendOrPubPointCut), and its delivery a "Handle" transaction named by the
 * handler's class (VertxHandlePointCut); an address in fr.vertx.exclude.addresses gets neither. Vert.x 2 runs on Netty
 * 4.0, so both are loaded from their own jars beside the Netty 4.1 of the test class path.
 */
public class VertxPointCutTest {

    static final String[] JARS = {"io/vertx/vertx-core/2.1.6/vertx-core-2.1.6.jar", "io/netty/netty-all/4.0.21.Final/netty-all-4.0.21.Final.jar"};

    @Test
    public void requestsAndMessagesAreNamedInTheAgentJvm() throws Exception {
        WovenLibrary.assumeIsolatedJars(JARS);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {
        private ClassLoader loader;

        @Test
        public void httpRequestAndEventBusMessagesAreNamed() throws Exception {
            System.setProperty("fr.vertx.exclude.addresses", "/audit/");
            Properties properties = new Properties();
            for (String pointCut : new String[] {"VertxHttpRequestPointCut", "VertxSendOrPubPointCut", "VertxHandlePointCut", "VertxHandleClassNamePointCut"}) {
                properties.setProperty("com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx." + pointCut, "true");
            }
            final List<ClassFileTransformer> added = new ArrayList<ClassFileTransformer>();
            Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Instrumentation.class},
                (proxy, method, args) -> {
                    // Transformers calls addTransformer only
                    added.add((ClassFileTransformer) args[0]);
                    return null;
                });
            assertFalse("off without its property", new Transformers(instrumentation, new Properties()).addActive(new MixinTransformer()));
            properties.setProperty(MixinTransformer.class.getName(), "true");
            assertTrue(new Transformers(instrumentation, properties).addActive(new MixinTransformer()));
            added.add(WovenLibrary.pointCutTransformer(properties));

            WovenLibrary.installAgent();
            try (URLClassLoader vertx2 = WovenLibrary.ownResourcesFirst(WovenLibrary.isolatedJars(JARS), getClass().getClassLoader())) {
                loader = new WovenLibrary.WeavingLoader(vertx2, added.toArray(new ClassFileTransformer[0]), "org.vertx.", "io.netty.");
                // VertxFactory finds its implementation through the context class loader
                Thread.currentThread().setContextClassLoader(loader);
                Object vertx = type("VertxFactory").getMethod("newVertx").invoke(null);
                try {
                    Object server = type("Vertx").getMethod("createHttpServer").invoke(vertx);
                    type("http.HttpServer").getMethod("requestHandler", type("Handler")).invoke(server, handler(request -> {
                        Object response = type("http.HttpServerRequest").getMethod("response").invoke(request);
                        type("http.HttpServerResponse").getMethod("end", String.class).invoke(response, "order 7");
                    }));
                    BlockingQueue<Object> listening = new LinkedBlockingQueue<Object>();
                    type("http.HttpServer").getMethod("listen", int.class, String.class, type("Handler")).invoke(server, 0, "127.0.0.1",
                        handler(listening::add));
                    assertNotNull("the server listens", listening.poll(20, TimeUnit.SECONDS));
                    Field bound = server.getClass().getDeclaredField("bindFuture");
                    bound.setAccessible(true);
                    Object channel = loader.loadClass("io.netty.channel.ChannelFuture").getMethod("channel").invoke(bound.get(server));
                    int port = ((InetSocketAddress) loader.loadClass("io.netty.channel.Channel").getMethod("localAddress").invoke(channel)).getPort();

                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/orders/7?view=full").openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    assertEquals(200, connection.getResponseCode());
                    connection.disconnect();
                    BaseTransaction request = finished("HttpRequest");
                    assertEquals("/orders/7", request.getTransactionName().getName());
                    assertEquals(TransactionName.Source.FRAMEWORK, request.getTransactionName().getSource());
                    assertEquals("GET", request.getProperty("method"));
                    // Vert.x 2 builds the absolute URI from the port the server was asked for (0 here)
                    assertEquals("http://127.0.0.1:0/orders/7?view=full", request.getDescription());
                    assertEquals("200 OK", request.getProperty("StatusCode"));

                    Object bus = type("Vertx").getMethod("eventBus").invoke(vertx);
                    BlockingQueue<Object> handled = new LinkedBlockingQueue<Object>();
                    Object consumer = handler(handled::add);
                    for (String address : new String[] {"audit", "orders.created"}) {
                        type("eventbus.EventBus").getMethod("registerHandler", String.class, type("Handler")).invoke(bus, address, consumer);
                        type("eventbus.EventBus").getMethod("send", String.class, String.class).invoke(bus, address, "order 7");
                        assertNotNull("the message is handled", handled.poll(20, TimeUnit.SECONDS));
                    }
                    BaseTransaction send = finished("SendOrPub");
                    assertEquals("orders.created", send.getTransactionName().getName());
                    BaseTransaction handle = finished("Handle");
                    assertEquals(consumer.getClass().getSimpleName(), handle.getTransactionName().getName());
                    assertEquals("orders.created", handle.getProperty("address"));
                    // the excluded address gave neither a send nor a handle transaction, open or finished
                    assertEquals(3, AgentImplementationHook.getTransit().query("Vertx", ITransit.QUERY_MASTER).size());
                } finally {
                    type("Vertx").getMethod("stop").invoke(vertx);
                }
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private Class<?> type(String name) throws ClassNotFoundException {
            return loader.loadClass("org.vertx.java.core." + name);
        }

        /**
         * A Vert.x Handler that passes the event to the consumer.
         */
        private Object handler(Event consumer) throws ClassNotFoundException {
            return Proxy.newProxyInstance(loader, new Class<?>[] {type("Handler")}, (proxy, method, args) -> {
                if (!"handle".equals(method.getName())) {
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : method.getName().equals("equals") ? proxy == args[0] : "handler";
                }
                consumer.handle(args[0]);
                return null;
            });
        }

        /**
         * The first finished Vertx transaction of the sub-flavour, polled with a deadline.
         */
        private static BaseTransaction finished(String subFlavour) throws Exception {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                for (BaseTransaction txn : AgentImplementationHook.getTransit().query("Vertx", (short) (ITransit.QUERY_HISTORICAL | ITransit.QUERY_MASTER))) {
                    if (subFlavour.equals(txn.getSubFlavour())) {
                        return txn;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no finished " + subFlavour + " transaction");
        }
    }

    interface Event {
        void handle(Object event) throws Exception;
    }
}
