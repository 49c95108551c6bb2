package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.impl.FRAPIImpl;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.File;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.junit.Test;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;

/**
 * The MongoDB Java driver's MongoCollection API (MongoClient.getDatabase().getCollection()) woven by the agent's
 * pointcut transformer. The pointcuts name the classes of drivers 3.0 to 3.6 (com.mongodb.MongoCollectionImpl,
 * com.mongodb.connection.DefaultServerConnection; 3.12 moved them under com.mongodb.internal), so driver 3.6.4 runs
 * here, in its own loader beside the 3.12 of the test class path, against the loopback peer of MongoWirePeer. With
 * mongo.advanced.transactions.enabled in the running configuration, the driver's operations and the commands it sends
 * are recorded too.
 */
public class MongoCollectionImplPointCutTest {

    static final String DRIVER = "org/mongodb/mongo-java-driver/3.6.4/mongo-java-driver-3.6.4.jar";

    @Test
    public void insertOneAndFindAreRecordedInTheAgentJvm() throws Exception {
        assumeTrue("driver 3.6.4 is in the local Maven repository", WovenLibrary.isolatedJar(DRIVER).isFile());
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void insertOneAndFindInsideATransactionAreMongoChildren() throws Exception {
            WovenLibrary.installAgent();
            // the running configuration, as FRAPI gives it to the pointcuts, with the detail of the driver's
            // operations turned on
            Properties settings = new Properties();
            settings.setProperty("mongo.advanced.transactions.enabled", "true");
            FusionReactor.configuration = new Configuration(settings, new File("reactor.conf"));
            FRAPI.setSharedMap(Collections.singletonMap("FRAPIImplFactory", new FrapiFactory()));
            try (MongoWirePeer peer = new MongoWirePeer();
                 URLClassLoader driver36 = WovenLibrary.ownResourcesFirst(WovenLibrary.isolatedJars(DRIVER), getClass().getClassLoader())) {
                BaseTransaction request = peer.insertAndFind(driver36, InsertOneAndFind.class, "com.mongodb.", "org.bson.");
                String host = "Host: 127.0.0.1:" + peer.server.getLocalPort() + " shop.$cmd: ";
                List<BaseTransaction> calls = request.getChildren("MongoDB");
                BaseTransaction insert = calls.get(0);
                assertCall(request, insert, "insertOne", "shop.orders: [{\"order\":7,\"state\":\"paid\"}]");
                BaseTransaction write = only(insert.getDirectChildren(), "WriteOperation");
                assertTrue(write.getDescription(), write.getDescription().contains("shop.orders, Ordered: true, WriteConcern: ACKNOWLEDGED, Size: 1 Inserted: 1"));
                BaseTransaction sent = only(write.getDirectChildren(), "MongoDBConnection");
                assertEquals(host + "[{\"insert\":orders,\"ordered\":true}]", sent.getDescription());
                assertEquals("STANDALONE", sent.getPropertyUnsafe("serverType"));

                // find only builds the iterable; first() runs the query in a read operation of the request that
                // carries the id of the find
                BaseTransaction find = calls.get(1);
                assertCall(request, find, "find", "shop.orders: [{\"order\":7}]");
                assertTrue(find.getDirectChildren().isEmpty());
                BaseTransaction read = only(request.getDirectChildren(), "ReadOperation");
                assertEquals(find.getTransactionId(), read.getPropertyUnsafe("$fusionreactorTransactionId"));
                assertEquals("shop.orders, Skip: 0, Limit: -1, Batch Size: 0, Results: 1", read.getDescription());
                assertEquals(host + "[{\"find\":orders,\"filter\":{\"order\":7},\"limit\":1,\"singleBatch\":true}]",
                    only(read.getDirectChildren(), "MongoDBConnection").getDescription());
            } finally {
                FRAPI.setSharedMap(null);
                FusionReactor.configuration = null;
                WovenLibrary.uninstallAgent();
            }
        }

        /**
         * FRAPI as the core's filter provides it.
         */
        public static class FrapiFactory {
            public FRAPI getFRAPIImpl() {
                return new FRAPIImpl();
            }
        }

        private static void assertCall(BaseTransaction request, BaseTransaction call, String method, String description) {
            assertSame(request, call.getParent());
            assertTrue(call.isFinished());
            assertEquals(method, call.getSubFlavour());
            assertEquals(description, call.getDescription());
        }

        private static BaseTransaction only(List<BaseTransaction> transactions, String flavor) {
            List<BaseTransaction> found = new ArrayList<BaseTransaction>();
            for (BaseTransaction transaction : transactions) {
                if (flavor.equals(transaction.getFlavor())) {
                    assertTrue(transaction.isFinished());
                    found.add(transaction);
                }
            }
            assertEquals(flavor, 1, found.size());
            return found.get(0);
        }
    }

    /**
     * The application's calls, loaded with the woven library.
     */
    public static class InsertOneAndFind implements Callable<Object> {
        private final int port;

        public InsertOneAndFind(int port) {
            this.port = port;
        }

        @Override
        public Object call() {
            MongoClient client = new MongoClient(new ServerAddress("127.0.0.1", port),
                MongoClientOptions.builder().serverSelectionTimeout(10000).build());
            try {
                MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
                orders.insertOne(new Document("order", 7).append("state", "paid"));
                return orders.find(new Document("order", 7)).first();
            } finally {
                client.close();
            }
        }
    }
}
