package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.mixins.fusionreactor.api.jedis.JedisConnection;
import java.mixins.fusionreactor.api.jedis.JedisProtocolCommand;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Jedis 3 woven by the agent's mixin and pointcut transformers: a command sent inside a running transaction is a
 * Redis sub-transaction with its command, arguments and server. No Redis server runs here, so the peer on loopback
 * only reads the command and hangs up: the command is sent (and recorded), its reply fails.
 */
public class JedisConnectionSendCommandTest {

    @Test
    public void sendCommandIsRecordedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void commandInsideATransactionIsARedisChildWithCommandAndServer() throws Exception {
            ExecutorService peer = Executors.newSingleThreadExecutor();
            WovenLibrary.installAgent();
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                Future<String> received = peer.submit(() -> {
                    try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int n = in.read(buffer);
                        return n < 0 ? "" : new String(buffer, 0, n, "UTF-8");
                    }
                });
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.mixinTransformer(JedisConnection.class, JedisProtocolCommand.class),
                    WovenLibrary.pointCutTransformer()}, "redis.clients.", Set.class.getName());
                Callable<String> set = (Callable<String>) loader.loadClass(Set.class.getName()).getConstructor(int.class)
                    .newInstance(server.getLocalPort());

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                try {
                    set.call();
                    fail("the peer hangs up before it answers");
                } catch (Exception expected) {
                    // the reply cannot be read
                }
                request.close();

                assertEquals("*3\r\n$3\r\nSET\r\n$7\r\norder:7\r\n$4\r\npaid\r\n", received.get(10, TimeUnit.SECONDS));
                List<BaseTransaction> commands = request.getChildren("Redis");
                assertEquals(1, commands.size());
                BaseTransaction command = commands.get(0);
                assertSame(request, command.getParent());
                assertTrue(command.isFinished());
                assertEquals("SET", command.getSubFlavour());
                assertEquals("SET: [order:7, paid]", command.getDescription());
                assertEquals("127.0.0.1", command.getProperty("host"));
                assertEquals(server.getLocalPort(), command.getProperty("port"));
            } finally {
                WovenLibrary.uninstallAgent();
                peer.shutdownNow();
            }
        }
    }

    /**
     * The application's call, loaded with the woven library.
     */
    public static class Set implements Callable<String> {
        private final int port;

        public Set(int port) {
            this.port = port;
        }

        @Override
        public String call() {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                return jedis.set("order:7", "paid");
            }
        }
    }
}
