package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The Cassandra server's CQL statements (cassandra-all 3.11, which has the CFMetaData the pointcut reads) woven by the
 * agent's pointcut transformer: a statement the server's QueryProcessor executes is a CassandraServer sub-transaction
 * of the running transaction, named by its statement type and described with its keyspace and client. The server is
 * not started: its configuration is read (daemonInitialization) and a USE runs through QueryProcessor to the woven
 * UseStatement.execute. A SELECT does not get that far on this JDK: preparing it opens the keyspace's tables
 * (Keyspace.open, ColumnFamilyStore), which Cassandra 3.11 cannot do on Java 17. Cassandra and its libraries run in
 * their own loader (Guava 18 and Netty 4.0 beside the newer ones of the test class path).
 */
public class CassandraCQLStatementTest {

    static final String[] JARS = {"org.apache.cassandra:cassandra-all:3.11.16", "com.google.guava:guava:18.0",
        "org.slf4j:slf4j-api:1.7.25", "org.antlr:antlr-runtime:3.5.2", "org.yaml:snakeyaml:1.26",
        "io.netty:netty-all:4.0.44.Final", "com.fasterxml.jackson.core:jackson-databind:2.13.2.2",
        "com.fasterxml.jackson.core:jackson-core:2.13.2", "com.fasterxml.jackson.core:jackson-annotations:2.13.2",
        "com.boundary:high-scale-lib:1.0.6", "com.github.jbellis:jamm:0.3.0", "net.jpountz.lz4:lz4:1.3.0",
        "io.dropwizard.metrics:metrics-core:3.1.5", "com.googlecode.concurrentlinkedhashmap:concurrentlinkedhashmap-lru:1.4",
        "org.apache.commons:commons-lang3:3.1"};

    @Test
    public void useIsRecordedInTheAgentJvm() throws Exception {
        for (String jar : JARS) {
            assumeTrue(jar + " is in the local Maven repository", jar(jar).isFile());
        }
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    static File jar(String coordinates) {
        String[] gav = coordinates.split(":");
        String name = gav[1] + "-" + gav[2] + ".jar";
        if (System.getProperty("isolated.jars.dir") != null) {
            // the build copies them there
            return new File(System.getProperty("isolated.jars.dir"), name);
        }
        String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        return new File(repository + "/" + gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2] + "/" + name);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        /**
         * As a client's USE reaches the server: its keyspace, the client's address and the (anonymous) user.
         */
        @Test
        public void useInsideATransactionIsACassandraServerChild() throws Exception {
            Path home = Files.createTempDirectory("cassandra");
            Files.write(home.resolve("cassandra.yaml"), ("cluster_name: shop\n"
                + "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
                + "commitlog_sync: periodic\ncommitlog_sync_period_in_ms: 10000\nendpoint_snitch: SimpleSnitch\n"
                + "listen_address: 127.0.0.1\nrpc_address: 127.0.0.1\nseed_provider:\n"
                + "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n    parameters:\n      - seeds: \"127.0.0.1\"\n")
                .getBytes("UTF-8"));
            System.setProperty("cassandra.config", home.resolve("cassandra.yaml").toUri().toString());
            System.setProperty("cassandra.storagedir", home.resolve("data").toString());
            URL[] libraries = new URL[JARS.length - 1];
            for (int i = 0; i < libraries.length; i++) {
                libraries[i] = jar(JARS[i + 1]).toURI().toURL();
            }
            WovenLibrary.installAgent();
            // Cassandra's libraries before (not beside) those of the test class path; Cassandra's own classes only
            // through the weaving loader, which reads them from the server jar (with SnakeYAML, which finds the
            // configuration class by name)
            try (URLClassLoader server = new URLClassLoader(new URL[] {jar(JARS[0]).toURI().toURL()}, null);
                 URLClassLoader cassandra = new URLClassLoader(libraries, ClassLoader.getSystemClassLoader().getParent()) {
                     @Override
                     public URL getResource(String name) {
                         URL own = server.findResource(name);
                         return own != null ? own : super.getResource(name);
                     }
                 }) {
                ClassLoader loader = new WovenLibrary.WeavingLoader(cassandra, new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "org.apache.cassandra.", "org.yaml.snakeyaml.");
                Thread.currentThread().setContextClassLoader(loader);
                loader.loadClass("org.apache.cassandra.config.DatabaseDescriptor").getMethod("daemonInitialization").invoke(null);
                Class<?> clientState = loader.loadClass("org.apache.cassandra.service.ClientState");
                Object client = clientState.getMethod("forExternalCalls", SocketAddress.class)
                    .invoke(null, new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 50000));
                Object state = loader.loadClass("org.apache.cassandra.service.QueryState").getConstructor(clientState).newInstance(client);
                Class<?> consistency = loader.loadClass("org.apache.cassandra.db.ConsistencyLevel");

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                Object result = loader.loadClass("org.apache.cassandra.cql3.QueryProcessor")
                    .getMethod("process", String.class, consistency, state.getClass(), long.class)
                    .invoke(null, "USE system", consistency.getField("ONE").get(null), state, System.nanoTime());
                request.close();

                assertEquals("RESULT set keyspace system", String.valueOf(result));
                List<BaseTransaction> statements = request.getChildren("CassandraServer");
                assertEquals(1, statements.size());
                BaseTransaction use = statements.get(0);
                assertSame(request, use.getParent());
                assertTrue(use.isFinished());
                assertEquals("use", use.getSubFlavour());
                assertEquals("Use system.Unknown From: 127.0.0.1:50000 User: anonymous/anonymous", use.getDescription());
                assertEquals("system", use.getPropertyUnsafe("keyspace"));
            } finally {
                WovenLibrary.uninstallAgent();
                System.clearProperty("cassandra.config");
                System.clearProperty("cassandra.storagedir");
                try (Stream<Path> files = Files.walk(home)) {
                    for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                        Files.delete(file);
                    }
                }
            }
        }
    }
}
