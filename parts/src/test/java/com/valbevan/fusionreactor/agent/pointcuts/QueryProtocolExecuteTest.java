package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.junit.Test;

/**
 * The MongoDB Java driver 3.4 against a server older than 3.2 (wire version 3), which takes a find as a legacy query
 * (the driver's QueryProtocol) rather than a find command, woven by the agent's pointcut transformer: with query plans
 * on (mongo.explain.enable) the query is explained on the same database and the server's plan is a QueryPlan context
 * of the find's transaction, made in a web request. The driver runs in its own loader beside the 3.12 of the test class
 * path, against a loopback peer that answers as a 3.0 server.
 */
public class QueryProtocolExecuteTest {

    static final String DRIVER = "org/mongodb/mongo-java-driver/3.4.3/mongo-java-driver-3.4.3.jar";

    @Test
    public void legacyQueryIsExplainedInTheAgentJvm() throws Exception {
        WovenLibrary.assumeIsolatedJars(DRIVER);
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void planOfTheLegacyFindIsAContextOfTheFind() throws Exception {
            WovenLibrary.installAgent();
            Properties settings = new Properties();
            settings.setProperty("mongo.advanced.transactions.enabled", "true");
            settings.setProperty("mongo.explain.enable", "true");
            FusionReactor.configuration = new Configuration(settings, new File("reactor.conf"));
            FRAPI.setSharedMap(Collections.singletonMap("FRAPIImplFactory", new MongoCollectionImplPointCutTest.Hooks.FrapiFactory()));
            Class<?> application = MongoCollectionImplPointCutTest.InsertOneAndFind.class;
            try (Mongo30Peer peer = new Mongo30Peer();
                 URLClassLoader driver34 = WovenLibrary.ownResourcesFirst(WovenLibrary.isolatedJars(DRIVER), getClass().getClassLoader())) {
                ClassLoader loader = new WovenLibrary.WeavingLoader(driver34, new ClassFileTransformer[] {WovenLibrary.pointCutTransformer()},
                    "com.mongodb.", "org.bson.", application.getName());
                Callable<Object> insertAndFind = (Callable<Object>) loader.loadClass(application.getName()).getConstructor(int.class)
                    .newInstance(peer.server.getLocalPort());
                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                Map<String, Object> found = (Map<String, Object>) insertAndFind.call();
                request.close();
                assertEquals("paid", found.get("state"));

                BaseTransaction find = null;
                for (BaseTransaction operation : request.getChildren("MongoDB")) {
                    find = "find".equals(operation.getSubFlavour()) ? operation : find;
                }
                Context plan = find.getContext("com.valbevan.fusionreactor.plugin.MongoQueryPlanContext");
                assertEquals("QueryPlan", plan.getName());
                Map<Object, Object> planner = (Map<Object, Object>) plan.getPayload().get("queryPlanner");
                assertEquals("shop.orders", planner.get("namespace"));
                assertEquals("{order=7}", String.valueOf(planner.get("parsedQuery")));
            } finally {
                FRAPI.setSharedMap(null);
                FusionReactor.configuration = null;
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * Answers the driver on loopback as a MongoDB 3.0 server (OP_QUERY, answered with OP_REPLY): commands to db.$cmd
     * (the handshake, an insert kept, an explain of a find answered with the find's namespace and filter as the parsed
     * query, any other with ok), and a legacy query of a collection with the documents kept.
     */
    static final class Mongo30Peer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        private final List<BsonValue> stored = Collections.synchronizedList(new ArrayList<BsonValue>());
        private final ExecutorService threads = Executors.newCachedThreadPool();

        Mongo30Peer() throws IOException {
            threads.submit(() -> {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    threads.submit(() -> serve(socket));
                }
                return null;
            });
        }

        private Void serve(Socket socket) throws IOException {
            try (Socket open = socket) {
                DataInputStream in = new DataInputStream(open.getInputStream());
                OutputStream out = open.getOutputStream();
                byte[] length = new byte[4];
                while (true) {
                    in.readFully(length);
                    ByteBuffer message = ByteBuffer.allocate(ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4)
                        .order(ByteOrder.LITTLE_ENDIAN);
                    in.readFully(message.array());
                    int requestId = message.getInt();
                    message.getInt();
                    if (message.getInt() != 2004) {
                        throw new IOException("not an OP_QUERY");
                    }
                    message.getInt();
                    StringBuilder collection = new StringBuilder();
                    for (byte b; (b = message.get()) != 0; ) {
                        collection.append((char) b);
                    }
                    message.getInt();
                    message.getInt();
                    int start = message.position();
                    BsonDocument query = new RawBsonDocument(message.array(), start, message.getInt(start));
                    List<BsonDocument> answer = collection.toString().endsWith(".$cmd") ? Collections.singletonList(command(query))
                        : documents();
                    reply(out, requestId, answer);
                }
            }
        }

        private BsonDocument command(BsonDocument command) {
            String name = command.getFirstKey();
            BsonDocument reply = new BsonDocument();
            if (name.equalsIgnoreCase("ismaster")) {
                reply.append("ismaster", BsonBoolean.TRUE).append("maxBsonObjectSize", new BsonInt32(16777216))
                    .append("maxMessageSizeBytes", new BsonInt32(48000000)).append("maxWriteBatchSize", new BsonInt32(1000))
                    .append("minWireVersion", new BsonInt32(0)).append("maxWireVersion", new BsonInt32(3));
            } else if (name.equalsIgnoreCase("buildinfo")) {
                reply.append("version", new BsonString("3.0.15")).append("versionArray", new BsonArray(Arrays.asList(
                    new BsonInt32(3), new BsonInt32(0), new BsonInt32(15), new BsonInt32(0))));
            } else if (name.equals("insert")) {
                stored.addAll(command.getArray("documents"));
                reply.append("n", new BsonInt32(command.getArray("documents").size()));
            } else if (name.equals("explain")) {
                BsonDocument find = command.getDocument("explain");
                reply.append("queryPlanner", new BsonDocument("namespace", new BsonString("shop." + find.getString("find").getValue()))
                    .append("parsedQuery", find.getDocument("filter")));
            }
            return reply.append("ok", new BsonInt32(1));
        }

        private List<BsonDocument> documents() {
            List<BsonDocument> documents = new ArrayList<BsonDocument>();
            synchronized (stored) {
                for (BsonValue document : stored) {
                    documents.add(document.asDocument());
                }
            }
            return documents;
        }

        private static void reply(OutputStream out, int requestId, List<BsonDocument> documents) throws IOException {
            List<ByteBuffer> encoded = new ArrayList<ByteBuffer>();
            int size = 36;
            for (BsonDocument document : documents) {
                ByteBuffer bytes = new RawBsonDocument(document, new BsonDocumentCodec()).getByteBuffer().asNIO();
                encoded.add(bytes);
                size += bytes.remaining();
            }
            ByteBuffer answer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            answer.putInt(size).putInt(requestId + 1000000).putInt(requestId).putInt(1).putInt(0).putLong(0).putInt(0)
                .putInt(documents.size());
            for (ByteBuffer bytes : encoded) {
                answer.put(bytes);
            }
            out.write(answer.array());
            out.flush();
        }

        @Override
        public void close() throws IOException {
            server.close();
            threads.shutdownNow();
        }
    }
}
