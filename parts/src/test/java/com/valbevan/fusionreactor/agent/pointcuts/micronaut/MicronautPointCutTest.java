package com.valbevan.fusionreactor.agent.pointcuts.micronaut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpRequest;
import java.mixins.fusionreactor.api.micronaut.MicronautHttpResponse;
import java.mixins.fusionreactor.api.micronaut.MicronautRoutingInBoundHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Micronaut 2 woven by the agent's mixin transformer (its routing handler, request and response take the api.micronaut
 * mixins) and pointcut transformer (MicronautRoutingInBoundHandlerPointCut on writeFinalNettyResponse): a request to a
 * controller route is a Micronaut "Request" transaction described by its method and path, and its response a linked
 * "Response" transaction with the status code; an error the routing handler catches (exceptionCaughtInternal) moves
 * from the request to the response transaction. Micronaut finds its routes through bean definitions its annotation
 * processor writes, so the test compiles a one-route controller with that processor before starting the server; the
 * server and its Netty 4.1 are loaded from their own jars.
 */
public class MicronautPointCutTest {

    static final String[] JARS = {
        "io/micronaut/micronaut-http-server-netty/2.5.13/micronaut-http-server-netty-2.5.13.jar",
        "io/micronaut/micronaut-http-server/2.5.13/micronaut-http-server-2.5.13.jar",
        "io/micronaut/micronaut-websocket/2.5.13/micronaut-websocket-2.5.13.jar",
        "io/micronaut/micronaut-inject/2.5.13/micronaut-inject-2.5.13.jar",
        "io/micronaut/micronaut-aop/2.5.13/micronaut-aop-2.5.13.jar",
        "io/micronaut/micronaut-runtime/2.5.13/micronaut-runtime-2.5.13.jar",
        "io/micronaut/micronaut-context/2.5.13/micronaut-context-2.5.13.jar",
        "io/micronaut/micronaut-core-reactive/2.5.13/micronaut-core-reactive-2.5.13.jar",
        "io/micronaut/micronaut-router/2.5.13/micronaut-router-2.5.13.jar",
        "io/micronaut/micronaut-core/2.5.13/micronaut-core-2.5.13.jar",
        "io/micronaut/micronaut-http-netty/2.5.13/micronaut-http-netty-2.5.13.jar",
        "io/micronaut/micronaut-http/2.5.13/micronaut-http-2.5.13.jar",
        "io/micronaut/micronaut-buffer-netty/2.5.13/micronaut-buffer-netty-2.5.13.jar",
        "io/micronaut/micronaut-inject-java/2.5.13/micronaut-inject-java-2.5.13.jar",
        "javax/annotation/javax.annotation-api/1.3.2/javax.annotation-api-1.3.2.jar",
        "javax/inject/javax.inject/1/javax.inject-1.jar",
        "javax/validation/validation-api/2.0.1.Final/validation-api-2.0.1.Final.jar",
        "org/yaml/snakeyaml/1.26/snakeyaml-1.26.jar",
        "com/fasterxml/jackson/core/jackson-databind/2.12.2/jackson-databind-2.12.2.jar",
        "com/fasterxml/jackson/core/jackson-annotations/2.12.2/jackson-annotations-2.12.2.jar",
        "com/fasterxml/jackson/core/jackson-core/2.12.2/jackson-core-2.12.2.jar",
        "com/fasterxml/jackson/datatype/jackson-datatype-jdk8/2.12.2/jackson-datatype-jdk8-2.12.2.jar",
        "com/fasterxml/jackson/datatype/jackson-datatype-jsr310/2.12.2/jackson-datatype-jsr310-2.12.2.jar",
        "io/reactivex/rxjava2/rxjava/2.2.10/rxjava-2.2.10.jar",
        "org/reactivestreams/reactive-streams/1.0.2/reactive-streams-1.0.2.jar",
        "io/netty/netty-handler/4.1.67.Final/netty-handler-4.1.67.Final.jar",
        "io/netty/netty-resolver/4.1.67.Final/netty-resolver-4.1.67.Final.jar",
        "io/netty/netty-codec-http2/4.1.67.Final/netty-codec-http2-4.1.67.Final.jar",
        "io/netty/netty-codec-http/4.1.67.Final/netty-codec-http-4.1.67.Final.jar",
        "io/netty/netty-common/4.1.67.Final/netty-common-4.1.67.Final.jar",
        "io/netty/netty-buffer/4.1.67.Final/netty-buffer-4.1.67.Final.jar",
        "io/netty/netty-transport/4.1.67.Final/netty-transport-4.1.67.Final.jar",
        "io/netty/netty-codec/4.1.67.Final/netty-codec-4.1.67.Final.jar"};

    static final String CONTROLLER = "package demo;\n"
        + "@io.micronaut.http.annotation.Controller(\"/orders\")\n"
        + "public class OrderController {\n"
        + "    @io.micronaut.http.annotation.Get(\"/{id}\")\n"
        + "    public String show(String id) {\n"
        + "        return \"order \" + id;\n"
        + "    }\n"
        + "    @io.micronaut.http.annotation.Get(\"/{id}/invoice\")\n"
        + "    public String invoice(String id) {\n"
        + "        throw new IllegalStateException(\"no invoice for order \" + id);\n"
        + "    }\n"
        + "}\n";

    @Test
    public void routedRequestIsNamedInTheAgentJvm() throws Exception {
        for (String jar : JARS) {
            assumeTrue(jar + " is in the local Maven repository", jar(jar).isFile());
        }
        assumeTrue("a Java compiler", ToolProvider.getSystemJavaCompiler() != null);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    static File jar(String path) {
        if (System.getProperty("isolated.jars.dir") != null) {
            // the build copies them there
            return new File(System.getProperty("isolated.jars.dir"), path.substring(path.lastIndexOf('/') + 1));
        }
        String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        return new File(repository, path);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void requestAndResponseAreNamed() throws Exception {
            Path work = Files.createTempDirectory("fr-micronaut");
            try {
                List<URL> urls = new ArrayList<URL>();
                StringBuilder classPath = new StringBuilder();
                for (String jar : JARS) {
                    urls.add(jar(jar).toURI().toURL());
                    classPath.append(jar(jar)).append(File.pathSeparator);
                }
                Path source = work.resolve("src/demo/OrderController.java");
                Files.createDirectories(source.getParent());
                Files.write(source, CONTROLLER.getBytes(StandardCharsets.UTF_8));
                Path classes = Files.createDirectories(work.resolve("classes"));
                ByteArrayOutputStream compilerOutput = new ByteArrayOutputStream();
                assertEquals(compilerOutput.toString(), 0, ToolProvider.getSystemJavaCompiler().run(null, compilerOutput, compilerOutput,
                    "--release", "8", "-cp", classPath.toString(), "-processorpath", classPath.toString(), "-d", classes.toString(), source.toString()));
                urls.add(classes.toUri().toURL());

                ClassFileTransformer[] transformers = {
                    WovenLibrary.mixinTransformer(MicronautHttpRequest.class, MicronautHttpResponse.class, MicronautRoutingInBoundHandler.class),
                    WovenLibrary.pointCutTransformer()};
                WovenLibrary.installAgent();
                Management.setTransactionFactory(new TransactionFactoryImpl());
                try (URLClassLoader micronaut = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()) {
                    @Override
                    public URL getResource(String name) {
                        URL own = findResource(name);
                        return own != null ? own : super.getResource(name);
                    }
                }) {
                    ClassLoader loader = new WovenLibrary.WeavingLoader(micronaut, transformers, "io.micronaut.", "io.netty.", "io.reactivex.",
                        "org.reactivestreams.", "com.fasterxml.jackson.", "org.yaml.snakeyaml.", "javax.inject.", "javax.validation.", "demo.");
                    Thread.currentThread().setContextClassLoader(loader);
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("micronaut.server.host", "127.0.0.1");
                    properties.put("micronaut.server.port", -1);
                    Class<?> embeddedServer = loader.loadClass("io.micronaut.runtime.server.EmbeddedServer");
                    Object server = loader.loadClass("io.micronaut.context.ApplicationContext").getMethod("run", Class.class, Map.class, String[].class)
                        .invoke(null, embeddedServer, properties, new String[0]);
                    try {
                        int port = (Integer) embeddedServer.getMethod("getPort").invoke(server);
                        assertEquals("order 7", get(port, "/orders/7?view=full", 200));
                        BaseTransaction request = finished("Request", "GET - /orders/7");
                        // the mixin describes the request and leaves the name to the default
                        assertEquals("Ungrouped", request.getTransactionName().getName());
                        assertEquals("view=full", request.getProperty("QueryString"));
                        assertEquals("/orders/7?view=?", request.getInternalProperty("__txn_pivot"));
                        BaseTransaction response = finished("Response", "GET - /orders/7");
                        assertTrue(response.isSynthetic());
                        assertEquals(Collections.singletonList(response), request.getDirectLinks());
                        assertEquals(200, response.getProperty("StatusCode"));
                        assertEquals("7", response.getProperty("Response/Header/content-length"));
                        assertNull(response.getTrappedThrowable());

                        // the controller's error, caught by the routing handler, moves from the request to the response
                        get(port, "/orders/8/invoice", 500);
                        BaseTransaction failed = finished("Response", "GET - /orders/8/invoice");
                        assertEquals(500, failed.getProperty("StatusCode"));
                        assertEquals("no invoice for order 8", failed.getTrappedThrowable().getMessage());
                        assertTrue(failed.isInError());
                        assertNull(finished("Request", "GET - /orders/8/invoice").getTrappedThrowable());
                    } finally {
                        embeddedServer.getMethod("stop").invoke(server);
                    }
                } finally {
                    Management.setTransactionFactory(null);
                    WovenLibrary.uninstallAgent();
                }
            } finally {
                try (Stream<Path> files = Files.walk(work)) {
                    for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                        Files.delete(file);
                    }
                }
            }
        }

        private static String get(int port, String path, int status) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try {
                assertEquals(status, connection.getResponseCode());
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    return new String(body.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The first finished Micronaut transaction of the sub-flavour with the description, polled with a deadline.
         */
        private static BaseTransaction finished(String subFlavour, String description) throws Exception {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                for (BaseTransaction txn : AgentImplementationHook.getTransit().query("Micronaut", (short) (ITransit.QUERY_HISTORICAL | ITransit.QUERY_MASTER | ITransit.QUERY_SUB))) {
                    if (subFlavour.equals(txn.getSubFlavour()) && description.equals(txn.getDescription())) {
                        return txn;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no finished " + subFlavour + " transaction " + description);
        }
    }
}
