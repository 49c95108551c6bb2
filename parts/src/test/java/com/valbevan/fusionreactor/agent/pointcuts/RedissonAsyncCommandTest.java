package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.TransactionFactoryImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.redisson.NodeSource;
import java.mixins.fusionreactor.api.redisson.RedisClient;
import java.mixins.fusionreactor.api.redisson.RedisCommand;
import java.mixins.fusionreactor.api.redisson.RedisConnection;
import java.mixins.fusionreactor.api.redisson.RedisExecutor;
import java.mixins.fusionreactor.api.redisson.RedissonPromise;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * Redisson 3 woven by the agent's mixin and pointcut transformers: a command sent inside a running transaction is a
 * Redis sub-transaction with its command and arguments. No Redis server runs here, so the peer on loopback reads
 * each command (RESP) and answers +OK, as Redis answers SET.
 */
public class RedissonAsyncCommandTest {

    @Test
    public void commandIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void commandInsideATransactionIsARedisChildWithCommand() throws Exception {
            List<String> received = Collections.synchronizedList(new ArrayList<String>());
            List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
            BaseTransaction request;
            ExecutorService peer = Executors.newCachedThreadPool();
            WovenLibrary.installAgent();
            Management.setTransactionFactory(new TransactionFactoryImpl());
            try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                peer.submit(() -> {
                    while (true) {
                        Socket socket = server.accept();
                        sockets.add(socket);
                        peer.submit(() -> {
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                            OutputStream out = socket.getOutputStream();
                            for (String line; (line = in.readLine()) != null; ) {
                                List<String> command = new ArrayList<String>();
                                for (int n = Integer.parseInt(line.substring(1)); n > 0; n--) {
                                    in.readLine();
                                    command.add(in.readLine());
                                }
                                received.add(String.join(" ", command));
                                out.write("+OK\r\n".getBytes("UTF-8"));
                                out.flush();
                            }
                            return null;
                        });
                    }
                });
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(RedisCommand.class, NodeSource.class, RedisClient.class, RedisConnection.class,
                        RedisExecutor.class, RedissonPromise.class),
                    WovenLibrary.pointCutTransformer()}, "org.redisson.", Set.class.getName());
                // the application makes its client at start, outside the request
                try (AutoCloseable set = (AutoCloseable) loader.loadClass(Set.class.getName()).getConstructor(int.class)
                    .newInstance(server.getLocalPort())) {
                    request = new TrackedTransaction("WebRequest", true, true);
                    ((Runnable) set).run();
                    request.close();
                }

                assertTrue(received.toString(), received.contains("SET order:7 paid"));
                List<BaseTransaction> commands = request.getChildren("Redis");
                assertEquals(1, commands.size());
                BaseTransaction command = commands.get(0);
                assertSame(request, command.getParent());
                assertTrue(command.isFinished());
                assertEquals("SET", command.getSubFlavour());
                // Redisson hands the command its value already encoded, as a Netty buffer
                assertTrue(command.getDescription(), command.getDescription().startsWith("SET: [order:7, "));
                assertEquals("127.0.0.1", command.getProperty("address"));
                assertEquals(server.getLocalPort(), command.getProperty("port"));
            } finally {
                Management.setTransactionFactory(null);
                WovenLibrary.uninstallAgent();
                synchronized (sockets) {
                    for (Socket socket : sockets) {
                        socket.close();
                    }
                }
                peer.shutdownNow();
            }
        }
    }

    /**
     * The application's client, loaded with the woven library: made on the given port, it sets one key.
     */
    public static class Set implements Runnable, AutoCloseable {
        private final RedissonClient client;

        public Set(int port) {
            Config config = new Config().setCodec(StringCodec.INSTANCE);
            config.useSingleServer().setAddress("redis://127.0.0.1:" + port).setConnectionMinimumIdleSize(1)
                .setConnectionPoolSize(1).setSubscriptionConnectionMinimumIdleSize(0).setPingConnectionInterval(0);
            client = Redisson.create(config);
        }

        @Override
        public void run() {
            client.getBucket("order:7").set("paid");
        }

        @Override
        public void close() {
            client.shutdown();
        }
    }
}
