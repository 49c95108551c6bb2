package com.valbevan.fusionreactor.agent.pointcuts.frameworks.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.transformer.MixinTransformer;
import com.valbevan.fusionreactor.agent.transformer.Transformers;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Play 2.3 (Scala 2.11, Netty 3) woven by the agent's mixin transformer (Netty's request and message event, Play's
 * request headers and the Scala Tuple2, Some, Right and HashMap take the api.play mixin interfaces) and pointcut
 * transformer, both turned on by their agent properties: a request to the Netty server is a Play "Handler" transaction
 * described by its URI (PlayDefaultUpstreamHandlerPointCut), its routing through GlobalSettings.onRequestReceived a
 * "Router" transaction named Controller.method from the route's tags (GlobalSettingsPointCut), and the action run for
 * it an "Action" transaction (PlayActionPointCut). Play, Scala and Netty 3 are loaded from their own jars.
 */
public class PlayPointCutTest {

    static final String[] JARS = {"com/typesafe/play/play_2.11/2.3.10/play_2.11-2.3.10.jar",
        "com/typesafe/play/build-link/2.3.10/build-link-2.3.10.jar",
        "com/typesafe/play/play-exceptions/2.3.10/play-exceptions-2.3.10.jar",
        "com/typesafe/play/play-iteratees_2.11/2.3.10/play-iteratees_2.11-2.3.10.jar",
        "com/typesafe/play/play-json_2.11/2.3.10/play-json_2.11-2.3.10.jar",
        "com/typesafe/play/play-functional_2.11/2.3.10/play-functional_2.11-2.3.10.jar",
        "com/typesafe/play/play-datacommons_2.11/2.3.10/play-datacommons_2.11-2.3.10.jar",
        "org/scala-lang/scala-library/2.11.1/scala-library-2.11.1.jar",
        "org/scala-stm/scala-stm_2.11/0.7/scala-stm_2.11-0.7.jar",
        "com/typesafe/config/1.2.1/config-1.2.1.jar",
        "com/typesafe/akka/akka-actor_2.11/2.3.4/akka-actor_2.11-2.3.4.jar",
        "com/typesafe/akka/akka-slf4j_2.11/2.3.4/akka-slf4j_2.11-2.3.4.jar",
        "io/netty/netty/3.9.9.Final/netty-3.9.9.Final.jar",
        "com/typesafe/netty/netty-http-pipelining/1.1.4/netty-http-pipelining-1.1.4.jar",
        "ch/qos/logback/logback-core/1.1.1/logback-core-1.1.1.jar",
        "ch/qos/logback/logback-classic/1.1.1/logback-classic-1.1.1.jar",
        "xerces/xercesImpl/2.11.0/xercesImpl-2.11.0.jar"};

    @Test
    public void requestsAreNamedInTheAgentJvm() throws Exception {
        WovenLibrary.assumeIsolatedJars(JARS);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {
        private ClassLoader loader;

        @Test
        public void routedRequestIsNamedByItsController() throws Exception {
            Properties properties = new Properties();
            for (String pointCut : new String[] {"PlayDefaultUpstreamHandlerPointCut", "GlobalSettingsPointCut", "PlayActionPointCut", "PlayJavaActionPointCut"}) {
                properties.setProperty(PlayPointCutTest.class.getPackage().getName() + "." + pointCut, "true");
            }
            properties.setProperty(MixinTransformer.class.getName(), "true");
            final List<ClassFileTransformer> added = new ArrayList<ClassFileTransformer>();
            Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Instrumentation.class},
                (proxy, method, args) -> {
                    // Transformers calls addTransformer only
                    added.add((ClassFileTransformer) args[0]);
                    return null;
                });
            assertTrue(new Transformers(instrumentation, properties).addActive(new MixinTransformer()));
            added.add(WovenLibrary.pointCutTransformer(properties));

            WovenLibrary.installAgent();
            try (URLClassLoader play = WovenLibrary.ownResourcesFirst(WovenLibrary.isolatedJars(JARS), getClass().getClassLoader())) {
                loader = new WovenLibrary.WeavingLoader(play, added.toArray(new ClassFileTransformer[0]), "play.", "scala.", "org.jboss.netty.",
                    "com.typesafe.", "akka.");
                Thread.currentThread().setContextClassLoader(loader);

                // the route "GET /orders/:id controllers.Orders.show(id)" as the routes compiler builds it: the
                // action wrapped by the router's tagging invoker
                Object ok = type("play.api.mvc.Results$").getField("MODULE$").get(null);
                ok = ok.getClass().getMethod("Ok").invoke(ok);
                Object actionBuilder = type("play.api.mvc.Action$").getField("MODULE$").get(null);
                Object action = actionBuilder.getClass().getMethod("apply", type("scala.Function0")).invoke(actionBuilder, function0(ok));
                Object nil = type("scala.collection.immutable.Nil$").getField("MODULE$").get(null);
                Object handlerDef = type("play.core.Router$HandlerDef").getConstructors()[0].newInstance(loader, "", "controllers.Orders", "show",
                    nil, "GET", "", "/orders/$id<[^/]+>");
                Object passThrough = trait("play.core.Router$HandlerInvoker", new HashMap<String, Body>() {{
                    put("call", args -> type("scala.Function0").getMethod("apply").invoke(args[0]));
                }});
                Object invoker = type("play.core.Router$Routes$TaggingInvoker").getConstructors()[0].newInstance(
                    trait("play.core.Router$Routes", new HashMap<String, Body>()), passThrough, handlerDef);
                final Object handler = invoker.getClass().getMethod("call", type("scala.Function0")).invoke(invoker, function0(action));

                final Object global = trait("play.api.GlobalSettings", new HashMap<String, Body>() {{
                    put("onRouteRequest", args -> type("scala.Some").getConstructor(Object.class).newInstance(handler));
                }});
                final Object configuration = type("play.api.Configuration$").getMethod("empty").invoke(type("play.api.Configuration$").getField("MODULE$").get(null));
                Object mode = type("play.api.Mode$").getField("MODULE$").get(null);
                mode = mode.getClass().getMethod("Test").invoke(mode);
                final Object application = trait("play.api.Application", new HashMap<String, Body>() {{
                    put("global", args -> global);
                    put("configuration", args -> configuration);
                    put("classloader", args -> loader);
                }});
                Object provider = trait("play.core.ApplicationProvider", new HashMap<String, Body>() {{
                    put("path", args -> new File("."));
                    put("get", args -> type("scala.util.Success").getConstructor(Object.class).newInstance(application));
                }});
                Object port = type("scala.Some").getConstructor(Object.class).newInstance(0);
                Object none = type("scala.None$").getField("MODULE$").get(null);
                Object server = type("play.core.server.NettyServer").getConstructors()[0].newInstance(provider, port, none, "127.0.0.1", mode);
                try {
                    int bound = ((InetSocketAddress) server.getClass().getMethod("mainAddress").invoke(server)).getPort();
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + bound + "/orders/7?view=full").openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(20000);
                    assertEquals(200, connection.getResponseCode());
                    connection.disconnect();

                    BaseTransaction request = finished("Handler");
                    assertEquals("/orders/7?view=full", request.getDescription());
                    assertEquals("GET", String.valueOf(request.getProperty("method")));
                    BaseTransaction router = finished("Router");
                    assertEquals("controllers.Orders.show", router.getTransactionName().getName());
                    assertEquals(TransactionName.Source.FRAMEWORK, router.getTransactionName().getSource());
                    assertEquals("controllers.Orders.show", router.getDescription());
                    // the action runs after the routing, under the name the router gave the request
                    assertEquals("controllers.Orders.show", finished("Action").getTransactionName().getName());
                } finally {
                    server.getClass().getMethod("stop").invoke(server);
                }
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        private Class<?> type(String name) throws ClassNotFoundException {
            return loader.loadClass(name);
        }

        /**
         * A Scala by-name argument giving the value.
         */
        private Object function0(Object value) throws ClassNotFoundException {
            return trait("scala.Function0", new HashMap<String, Body>() {{
                put("apply", args -> value);
            }});
        }

        /**
         * An instance of the Scala trait whose methods are the bodies given, the others those of the trait's
         * implementation class (TraitName$class).
         */
        private Object trait(String name, Map<String, Body> bodies) throws ClassNotFoundException {
            final Class<?> trait = type(name);
            InvocationHandler handler = (proxy, method, args) -> {
                Object[] values = args == null ? new Object[0] : args;
                if (bodies.containsKey(method.getName())) {
                    return bodies.get(method.getName()).call(values);
                }
                switch (method.getName()) {
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == values[0];
                    case "toString":
                        return name;
                    default:
                        Class<?>[] types = new Class<?>[method.getParameterTypes().length + 1];
                        types[0] = trait;
                        System.arraycopy(method.getParameterTypes(), 0, types, 1, types.length - 1);
                        Object[] withSelf = new Object[types.length];
                        withSelf[0] = proxy;
                        System.arraycopy(values, 0, withSelf, 1, values.length);
                        try {
                            return type(name + "$class").getMethod(method.getName(), types).invoke(null, withSelf);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                }
            };
            return Proxy.newProxyInstance(loader, new Class<?>[] {trait}, handler);
        }

        /**
         * The first finished Play transaction of the sub-flavour, polled with a deadline.
         */
        private static BaseTransaction finished(String subFlavour) throws Exception {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                for (BaseTransaction txn : AgentImplementationHook.getTransit().query("Play", (short) (ITransit.QUERY_HISTORICAL | ITransit.QUERY_MASTER | ITransit.QUERY_SUB))) {
                    if (subFlavour.equals(txn.getSubFlavour()) && txn.isFinished()) {
                        return txn;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no finished " + subFlavour + " transaction");
        }
    }

    interface Body {
        Object call(Object[] args) throws Exception;
    }
}
