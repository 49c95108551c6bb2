package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.agent.transformer.mixin.MixinTransformer2;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.junit.Test;


/**
 * MySQL Connector/J 5.1 woven by the agent's pointcut transformer: while a failover connection makes its proxy, the
 * JDK's proxy classes are let through the mixin transformer's class exclusions (a one-shot transform), and after the
 * call they are excluded again, whether the call returned or failed. No MySQL server runs here: the peer on loopback
 * hangs up on every connection, so the failover connection fails inside the woven createProxyInstance.
 */
public class MysqlDynamicProxyPointcutTest {

    @Test
    public void proxyCreationIsHookedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void proxyClassesAreLetThroughOnlyWhileTheFailoverProxyIsMade() throws Exception {
            Field field = MixinTransformer2.class.getDeclaredField("oneShotTransforms");
            field.setAccessible(true);
            final List<?> oneShotTransforms = (List<?>) field.get(null);
            final List<String> seenByPeer = Collections.synchronizedList(new ArrayList<String>());
            ExecutorService peer = Executors.newSingleThreadExecutor();
            WovenLibrary.installAgent();
            try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                peer.submit(() -> {
                    while (true) {
                        try (Socket socket = server.accept()) {
                            seenByPeer.add(oneShotTransforms.toString());
                        }
                    }
                });
                // The driver is kept off the test class path, where it would take every jdbc:mysql: URL from the
                // JDBC tests' own drivers: it is loaded here from the jar the build copies.
                URLClassLoader connectorJ = WovenLibrary.ownResourcesFirst(new URL[] {jar().toURI().toURL()}, getClass().getClassLoader());
                ClassLoader loader = new WovenLibrary.WeavingLoader(connectorJ, new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "com.mysql.", Connect.class.getName());
                IntConsumer connect = (IntConsumer) loader.loadClass(Connect.class.getName()).getConstructor().newInstance();

                try {
                    connect.accept(server.getLocalPort());
                    fail("no MySQL server answers");
                } catch (IllegalStateException expected) {
                    assertEquals("com.mysql.jdbc.exceptions.jdbc4.CommunicationsException", expected.getCause().getClass().getName());
                }

                assertEquals("[com/sun/proxy]", seenByPeer.get(0));
                assertEquals("[]", oneShotTransforms.toString());
            } finally {
                WovenLibrary.uninstallAgent();
                peer.shutdownNow();
            }
        }
    }

    /**
     * The application's failover connection, loaded with the woven library.
     */
    static File jar() {
        String name = "mysql-connector-java-5.1.49.jar";
        if (System.getProperty("isolated.jars.dir") != null) {
            return new File(System.getProperty("isolated.jars.dir"), name);
        }
        return new File(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository")
                + "/mysql/mysql-connector-java/5.1.49/" + name);
    }

    public static class Connect implements IntConsumer {
        @Override
        public void accept(int port) {
            Properties properties = new Properties();
            properties.setProperty("connectTimeout", "5000");
            properties.setProperty("socketTimeout", "5000");
            properties.setProperty("retriesAllDown", "1");
            try {
                Driver driver = (Driver) Class.forName("com.mysql.jdbc.NonRegisteringDriver", true, getClass().getClassLoader())
                        .getConstructor().newInstance();
                driver.connect("jdbc:mysql://127.0.0.1:" + port + ",127.0.0.1:" + port + "/shop", properties).close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
