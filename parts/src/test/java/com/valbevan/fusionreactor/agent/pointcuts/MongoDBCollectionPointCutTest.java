package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

/**
 * The MongoDB Java driver 3.12 woven by the agent's pointcut transformer: each DBCollection call made inside a running
 * transaction is a MongoDB sub-transaction named by its method and described by its arguments, holding the driver
 * operation it executed. No MongoDB server runs here, and without one the driver stops before the operation (it
 * waits for the cluster to pick a session), so a peer on loopback speaks just enough of the wire protocol (OP_QUERY
 * commands answered with OP_REPLY, as a 3.4 server): it answers the handshake, keeps the documents it is sent to
 * insert and returns them to a find.
 */
public class MongoDBCollectionPointCutTest {

    @Test
    public void insertAndFindAreRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void insertAndFindInsideATransactionAreMongoChildren() throws Exception {
            WovenLibrary.installAgent();
            try (MongoWirePeer peer = new MongoWirePeer()) {
                BaseTransaction request = peer.insertAndFind(getClass().getClassLoader(), InsertAndFind.class, "com.mongodb.");
                List<BaseTransaction> calls = request.getChildren("MongoDB");
                assertCall(request, calls.get(0), "insert", ": [{\"order\":7,\"state\":\"paid\"}]", "WriteOperation");
                assertCall(request, calls.get(1), "findOne", ": [{\"order\":7}]", "ReadOperation");
            } finally {
                WovenLibrary.uninstallAgent();
            }
        }

        /**
         * A collection call: a MongoDB child of the request named by its method, described by its arguments, holding
         * the driver operation it executed.
         */
        private static void assertCall(BaseTransaction request, BaseTransaction call, String method, String arguments,
                                       String operation) {
            assertSame(request, call.getParent());
            assertTrue(call.isFinished());
            assertEquals(method, call.getSubFlavour());
            assertTrue(call.getDescription(), call.getDescription().endsWith(arguments));
            List<BaseTransaction> operations = call.getDirectChildren();
            assertEquals(1, operations.size());
            assertEquals(operation, operations.get(0).getFlavor());
            assertTrue(operations.get(0).isFinished());
        }
    }

    /**
     * The application's calls, loaded with the woven library.
     */
    public static class InsertAndFind implements Callable<Object> {
        private final int port;

        public InsertAndFind(int port) {
            this.port = port;
        }

        @Override
        public Object call() {
            MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port),
                MongoClientOptions.builder().serverSelectionTimeout(10000).build());
            try {
                DBCollection orders = client.getDB("shop").getCollection("orders");
                orders.insert(new BasicDBObject("order", 7).append("state", "paid"));
                return orders.findOne(new BasicDBObject("order", 7));
            } finally {
                client.close();
            }
        }
    }
}
