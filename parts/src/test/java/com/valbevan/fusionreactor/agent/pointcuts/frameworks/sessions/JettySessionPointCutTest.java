package com.valbevan.fusionreactor.agent.pointcuts.frameworks.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.agent.pointcuts.WovenLibrary;
import com.valbevan.fusionreactor.agent.pointcuts.sessions.JettySessionDestroyedPointCut;
import com.valbevan.fusionreactor.plugin.SessionTracker;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.Test;

/**
 * Jetty's session manager woven by the agent's pointcut transformer: a session created and invalidated in a request
 * is counted created and destroyed for its context path (JettySessionCreatedPointCut, JettySessionDestroyedPointCut).
 * Those pointcuts weave Jetty's *SessionManager classes, which Jetty has up to 9.3 (9.4 replaced them with
 * SessionHandler/SessionCache), so Jetty 9.2 runs here, in its own loader beside the 9.4 of the test class path.
 */
public class JettySessionPointCutTest {

    static final String[] JETTY_92 = {"jetty-server", "jetty-http", "jetty-io", "jetty-util"};

    @Test
    public void sessionsAreCountedInTheAgentJvm() throws Exception {
        for (String artifact : JETTY_92) {
            assumeTrue("Jetty 9.2 is in the local Maven repository", jar(artifact).isFile());
        }
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    @Test
    public void rootContextSessionExpiringWithoutATransactionIsCountedDestroyed() {
        AgentImplementationHook.setTransit(new Transit());
        try {
            SessionTracker tracker = (SessionTracker) SessionTracker.getInstance();
            tracker.captureDestroyed("/ROOT");
            new JettySessionDestroyedPointCut().getAdvice(new Object[] {null, new RootManager()});
            assertEquals(1, tracker.captureDestroyed("/ROOT"));
        } finally {
            AgentImplementationHook.setTransit(null);
        }
    }

    /**
     * A session manager of the root context, whose context path is empty.
     */
    public static class RootManager {
        public RootManager getContext() {
            return this;
        }

        public String getContextPath() {
            return "";
        }
    }

    static File jar(String artifact) {
        String version = "9.2.30.v20200428";
        if (System.getProperty("jetty92.dir") != null) {
            // the build copies them there
            return new File(System.getProperty("jetty92.dir"), artifact + "-" + version + ".jar");
        }
        String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        return new File(repository + "/org/eclipse/jetty/" + artifact + "/" + version + "/" + artifact + "-" + version + ".jar");
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        @SuppressWarnings("unchecked")
        public void createdAndInvalidatedSessionIsCounted() throws Exception {
            URL[] jars = new URL[JETTY_92.length];
            for (int i = 0; i < jars.length; i++) {
                jars[i] = jar(JETTY_92[i]).toURI().toURL();
            }
            try (URLClassLoader jetty92 = WovenLibrary.ownResourcesFirst(jars, getClass().getClassLoader())) {
                WovenLibrary.installAgent();
                try {
                    ClassLoader loader = new WovenLibrary.WeavingLoader(jetty92, new ClassFileTransformer[] {
                        WovenLibrary.pointCutTransformer()}, "org.eclipse.jetty.", JettySessionPointCutTest.class.getName());
                    ((Callable<Void>) loader.loadClass(App.class.getName()).newInstance()).call();

                    SessionTracker tracker = (SessionTracker) SessionTracker.getInstance();
                    assertEquals(1, tracker.captureTotalCount("/shop"));
                    assertEquals(1, tracker.captureDestroyed("/shop"));
                } finally {
                    WovenLibrary.uninstallAgent();
                }
            }
        }
    }

    /**
     * A Jetty 9.2 server whose context "/shop" opens a session and invalidates it in one request.
     */
    public static class App implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            connector.setPort(0);
            server.addConnector(connector);
            ContextHandler context = new ContextHandler("/shop");
            // the 9.2 session classes (the test compiles against 9.4, which has neither)
            Object manager = Class.forName("org.eclipse.jetty.server.session.HashSessionManager").newInstance();
            SessionHandler sessions = SessionHandler.class.getConstructor(Class.forName("org.eclipse.jetty.server.SessionManager"))
                .newInstance(manager);
            sessions.setHandler(new AbstractHandler() {
                @Override
                public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                    request.getSession(true).invalidate();
                    response.setStatus(204);
                    base.setHandled(true);
                }
            });
            context.setHandler(sessions);
            server.setHandler(context);
            server.start();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + connector.getLocalPort() + "/shop/logout").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                assertEquals(204, connection.getResponseCode());
                connection.disconnect();
            } finally {
                server.stop();
            }
            return null;
        }
    }
}
