package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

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

/**
 * The MongoDB peer of the driver tests (no MongoDB server runs here): answers the driver's commands on loopback
 * (OP_QUERY commands with OP_REPLY): the handshake as a 3.4 server (or as a 3.0 one), an insert by keeping its
 * documents, a find with the documents kept, an explain of a find with the find's namespace and filter as the parsed
 * query, any other command with ok; and a legacy query of a collection (a 3.0 server's find) with the documents kept.
 */
final class MongoWirePeer implements AutoCloseable {
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<BsonValue> stored = Collections.synchronizedList(new ArrayList<BsonValue>());
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final int minorVersion;

    MongoWirePeer() throws IOException {
        this(4);
    }

    /**
     * @param minorVersion 4 for a 3.4 server (wire version 5), 0 for a 3.0 server (wire version 3)
     */
    MongoWirePeer(int minorVersion) throws IOException {
        this.minorVersion = minorVersion;
        threads.submit(() -> {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                sockets.add(socket);
                threads.submit(() -> serve(socket));
            }
            return null;
        });
    }

    /**
     * Runs the application's insert and find of the paid order 7 (a Callable made with this peer's port, loaded with
     * the library classes under the prefixes through a WeavingLoader with the agent's pointcut transformer) inside a
     * WebRequest transaction; checks that the order came back through an insert and a find command and that the
     * request has two MongoDB children, and returns the request.
     */
    @SuppressWarnings("unchecked")
    BaseTransaction insertAndFind(ClassLoader library, Class<? extends Callable<Object>> application, String... libraryPrefixes)
        throws Exception {
        String[] prefixes = Arrays.copyOf(libraryPrefixes, libraryPrefixes.length + 1);
        prefixes[libraryPrefixes.length] = application.getName();
        ClassLoader loader = new WovenLibrary.WeavingLoader(library, new ClassFileTransformer[] {WovenLibrary.pointCutTransformer()},
            prefixes);
        Callable<Object> insertAndFind = (Callable<Object>) loader.loadClass(application.getName()).getConstructor(int.class)
            .newInstance(server.getLocalPort());

        BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
        Object found = insertAndFind.call();
        request.close();

        assertEquals("paid", ((Map<String, Object>) found).get("state"));
        assertEquals(Arrays.asList("insert", "find"), commands.subList(commands.size() - 2, commands.size()));
        assertEquals(2, request.getChildren("MongoDB").size());
        return request;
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
            String db = collection.substring(0, collection.indexOf("."));
            if (!collection.toString().endsWith(".$cmd")) {
                List<BsonDocument> documents = new ArrayList<BsonDocument>();
                synchronized (stored) {
                    for (BsonValue document : stored) {
                        documents.add(document.asDocument());
                    }
                }
                reply(out, requestId, documents);
                continue;
            }
            String name = command.getFirstKey();
            commands.add(name);
            BsonDocument reply = new BsonDocument();
            if (name.equalsIgnoreCase("ismaster")) {
                reply.append("ismaster", BsonBoolean.TRUE).append("maxBsonObjectSize", new BsonInt32(16777216))
                    .append("maxMessageSizeBytes", new BsonInt32(48000000)).append("maxWriteBatchSize", new BsonInt32(1000))
                    .append("minWireVersion", new BsonInt32(0)).append("maxWireVersion", new BsonInt32(minorVersion == 4 ? 5 : 3));
            } else if (name.equalsIgnoreCase("buildinfo")) {
                reply.append("version", new BsonString("3." + minorVersion + ".0")).append("versionArray", new BsonArray(Arrays.asList(
                    new BsonInt32(3), new BsonInt32(minorVersion), new BsonInt32(0), new BsonInt32(0))));
            } else if (name.equals("insert")) {
                stored.addAll(command.getArray("documents"));
                reply.append("n", new BsonInt32(command.getArray("documents").size()));
            } else if (name.equals("explain")) {
                BsonDocument find = command.getDocument("explain");
                reply.append("queryPlanner", new BsonDocument("namespace", new BsonString(db + "." + find.getString("find").getValue()))
                    .append("parsedQuery", find.getDocument("filter")));
            } else if (name.equals("find")) {
                reply.append("cursor", new BsonDocument("id", new BsonInt64(0))
                    .append("ns", new BsonString(db + "." + command.getString("find").getValue()))
                    .append("firstBatch", new BsonArray(new ArrayList<BsonValue>(stored))));
            }
            reply(out, requestId, Collections.singletonList(reply.append("ok", new BsonInt32(1))));
        }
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
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
        threads.shutdownNow();
    }
}
