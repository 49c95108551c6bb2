package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.lang.instrument.ClassFileTransformer;
import java.mixins.fusionreactor.api.cassandra.client.BoundStatement;
import java.mixins.fusionreactor.api.cassandra.client.DefaultPreparedStatement;
import java.mixins.fusionreactor.api.cassandra.client.ResultSet;
import java.mixins.fusionreactor.api.cassandra.client.SessionManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.junit.Test;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

/**
 * The DataStax Cassandra driver 3 woven by the agent's mixin and pointcut transformers. No Cassandra server runs
 * here: the peer on loopback hangs up on every connection, so the cluster never initialises. A session made without
 * connecting still reaches the woven execute, which the first query initialises the cluster from: the query is a
 * Cassandra sub-transaction of the running transaction, described by its CQL, and the driver's failure reaches the
 * application.
 */
public class CassandraSessionExecuteTest {

    @Test
    public void executeIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void queryInsideATransactionIsACassandraChildWithItsCql() throws Exception {
            ExecutorService peer = Executors.newSingleThreadExecutor();
            WovenLibrary.installAgent();
            try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                peer.submit(() -> {
                    while (true) {
                        Socket socket = server.accept();
                        socket.close();
                    }
                });
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(SessionManager.class, BoundStatement.class, DefaultPreparedStatement.class,
                        ResultSet.class),
                    WovenLibrary.pointCutTransformer()}, "com.datastax.", Select.class.getName());
                IntConsumer select = (IntConsumer) loader.loadClass(Select.class.getName()).getConstructor().newInstance();

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                try {
                    select.accept(server.getLocalPort());
                    fail("no Cassandra node answers");
                } catch (RuntimeException expected) {
                    assertEquals("com.datastax.driver.core.exceptions.NoHostAvailableException", expected.getClass().getName());
                }
                request.close();

                List<BaseTransaction> queries = request.getChildren("Cassandra");
                assertEquals(1, queries.size());
                BaseTransaction query = queries.get(0);
                assertSame(request, query.getParent());
                assertTrue(query.isFinished());
                assertEquals("select", query.getSubFlavour());
                assertEquals("SELECT state FROM shop.orders WHERE id = 7", query.getDescription());
            } finally {
                WovenLibrary.uninstallAgent();
                peer.shutdownNow();
            }
        }
    }

    /**
     * The application's query, loaded with the woven library.
     */
    public static class Select implements IntConsumer {
        @Override
        public void accept(int port) {
            try (Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).withoutJMXReporting().build()) {
                Session session = cluster.newSession();
                session.execute("SELECT state FROM shop.orders WHERE id = 7");
            }
        }
    }
}
