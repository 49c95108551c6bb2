package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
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
        @SuppressWarnings("unchecked")
        public void insertAndFindInsideATransactionAreMongoChildren() throws Exception {
            WovenLibrary.installAgent();
            try (Peer peer = new Peer()) {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "com.mongodb.", InsertAndFind.class.getName());
                Callable<Object> insertAndFind = (Callable<Object>) loader.loadClass(InsertAndFind.class.getName())
                    .getConstructor(int.class).newInstance(peer.server.getLocalPort());

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                Object found = insertAndFind.call();
                request.close();

                assertEquals("paid", ((Map<String, Object>) found).get("state"));
                assertEquals(Arrays.asList("insert", "find"), peer.commands.subList(peer.commands.size() - 2, peer.commands.size()));
                List<BaseTransaction> calls = request.getChildren("MongoDB");
                assertEquals(2, calls.size());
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

    /**
     * Answers the driver's commands on loopback: the handshake as a 3.4 server, an insert by keeping its documents, a
     * find with the documents kept, any other command with ok.
     */
    static final class Peer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        private final List<BsonValue> stored = Collections.synchronizedList(new ArrayList<BsonValue>());
        private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
        private final ExecutorService threads = Executors.newCachedThreadPool();

        Peer() throws IOException {
            threads.submit(() -> {
                while (!server.isClosed()) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    threads.submit(() -> serve(socket));
                }
                return null;
            });
        }

        private Void serve(Socket socket) throws IOException {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] length = new byte[4];
            while (true) {
                in.readFully(length);
                ByteBuffer message = ByteBuffer.allocate(ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4)
                    .order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(message.array());
                int requestId = message.getInt();
                message.getInt();
                int opCode = message.getInt();
                if (opCode != 2004) {
                    throw new IOException("not an OP_QUERY: " + opCode);
                }
                message.getInt();
                StringBuilder collection = new StringBuilder();
                for (byte b; (b = message.get()) != 0; ) {
                    collection.append((char) b);
                }
                message.getInt();
                message.getInt();
                int start = message.position();
                BsonDocument command = new RawBsonDocument(message.array(), start, message.getInt(start));
                String name = command.getFirstKey();
                commands.add(name);
                BsonDocument reply = new BsonDocument();
                if (name.equalsIgnoreCase("ismaster")) {
                    reply.append("ismaster", BsonBoolean.TRUE).append("maxBsonObjectSize", new BsonInt32(16777216))
                        .append("maxMessageSizeBytes", new BsonInt32(48000000)).append("maxWriteBatchSize", new BsonInt32(1000))
                        .append("minWireVersion", new BsonInt32(0)).append("maxWireVersion", new BsonInt32(5));
                } else if (name.equalsIgnoreCase("buildinfo")) {
                    reply.append("version", new BsonString("3.4.0")).append("versionArray", new BsonArray(Arrays.asList(
                        new BsonInt32(3), new BsonInt32(4), new BsonInt32(0), new BsonInt32(0))));
                } else if (name.equals("insert")) {
                    stored.addAll(command.getArray("documents"));
                    reply.append("n", new BsonInt32(command.getArray("documents").size()));
                } else if (name.equals("find")) {
                    String db = collection.substring(0, collection.indexOf("."));
                    reply.append("cursor", new BsonDocument("id", new BsonInt64(0))
                        .append("ns", new BsonString(db + "." + command.getString("find").getValue()))
                        .append("firstBatch", new BsonArray(new ArrayList<BsonValue>(stored))));
                }
                reply.append("ok", new BsonInt32(1));
                ByteBuffer document = new RawBsonDocument(reply, new BsonDocumentCodec()).getByteBuffer().asNIO();
                ByteBuffer answer = ByteBuffer.allocate(36 + document.remaining()).order(ByteOrder.LITTLE_ENDIAN);
                answer.putInt(36 + document.remaining()).putInt(requestId + 1000000).putInt(requestId).putInt(1)
                    .putInt(0).putLong(0).putInt(0).putInt(1).put(document);
                out.write(answer.array());
                out.flush();
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
            synchronized (sockets) {
                for (Socket socket : sockets) {
                    socket.close();
                }
            }
            threads.shutdownNow();
        }
    }
}
