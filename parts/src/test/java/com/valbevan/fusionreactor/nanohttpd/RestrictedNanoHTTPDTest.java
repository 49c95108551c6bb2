package com.valbevan.fusionreactor.nanohttpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.core.universalProcessor.AuthenticationTimer;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The core's embedded web server on loopback: the request parsing of NanoHTTPD, the routing rules
 * of RestrictedNanoHTTPD (static files below html_path only, no "..", everything else to the
 * command processor), and what the command processor does with every command while the instance
 * is unlicensed: the login check, its lockout (three failures within authentication.timeout, then
 * released) and the licence refusal.
 */
public class RestrictedNanoHTTPDTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration savedConfiguration;
    private boolean savedStarted;
    private String savedSecret;
    private UserManager savedUserManager;
    private BundleContext savedContext;
    private NanoHTTPD server;
    private int port;

    @Before
    public void startCoreWebServer() throws Exception {
        File html = tmp.newFolder("html");
        write(new File(html, "hello.txt"), "hello from html_path");
        write(new File(tmp.getRoot(), "secret.txt"), "outside html_path");

        Properties p = new Properties();
        p.setProperty("version", "4");
        p.setProperty("name", "test");
        p.setProperty("enterprise.monitor", "false");
        p.setProperty("j2ee.path", "/fr/");
        p.setProperty("html_path", html.getPath() + File.separator);
        p.setProperty("user.0", "admin,Administrator," + FusionReactor.md5("admin"));
        p.setProperty("authentication.occurrences", "3");
        p.setProperty("authentication.timeout", "5000");
        p.setProperty("logpath", tmp.newFolder("log").getPath());
        Configuration config = new Configuration(p, new File(tmp.getRoot(), "reactor.conf"));

        savedConfiguration = FusionReactor.configuration;
        savedStarted = FusionReactor.started;
        savedSecret = FusionReactor.secret;
        savedUserManager = FusionReactor.userManager;
        savedContext = FusionReactor.bundleContext;
        // the core's bundle context, with no licence service registered
        FusionReactor.bundleContext = CoreTestSupport.bundleContext(new HashMap<String, Object>());
        CoreTestSupport.bindFilterLog(new FusionLoggerService());
        FusionReactor.configuration = config;
        FusionReactor.secret = "test-secret";
        UserManager users = UserManager.getInstance(config);
        users.reload(config);
        FusionReactor.userManager = users;
        FusionReactor.started = true;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        FusionReactor.configuration = savedConfiguration;
        FusionReactor.started = savedStarted;
        FusionReactor.secret = savedSecret;
        FusionReactor.userManager = savedUserManager;
        FusionReactor.bundleContext = savedContext;
        CoreTestSupport.bindFilterLog(null);
    }

    @Test
    public void serverPassesTheParsedRequestToServe() throws Exception {
        final Properties seen = new Properties();
        server = new NanoHTTPD(0, "127.0.0.1") {
            public Response serve(String uri, String method, Properties header, Properties parms, OutputStream os,
                    InetAddress remoteAddress) {
                seen.setProperty("uri", uri);
                seen.setProperty("method", method);
                seen.setProperty("x-test", header.getProperty("x-test", "missing"));
                seen.setProperty("q", parms.getProperty("q", "missing"));
                seen.setProperty("form", parms.getProperty("form", "missing"));
                seen.setProperty("loopback", String.valueOf(remoteAddress.isLoopbackAddress()));
                Response r = new Response(HTTP_OK, MIME_PLAINTEXT, "served " + uri);
                r.addHeader("X-Reply", "yes");
                return r;
            }
        };
        port = portOf(server);

        String body = "form=a%26b";
        String reply = request("POST /some%20path/a+b?q=x%20y HTTP/1.1\r\nHost: localhost\r\nX-Test: 1\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(reply, reply.contains("\r\nContent-Type: text/plain\r\n"));
        assertTrue(reply, reply.contains("\r\nX-Reply: yes\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\nserved /some path/a+b"));
        assertEquals("/some path/a+b", seen.getProperty("uri"));
        assertEquals("POST", seen.getProperty("method"));
        assertEquals("1", seen.getProperty("x-test"));
        assertEquals("x y", seen.getProperty("q"));
        assertEquals("a&b", seen.getProperty("form"));
        assertEquals("true", seen.getProperty("loopback"));

        assertTrue(request("HEAD /x HTTP/1.1\r\n\r\n").endsWith("\r\n\r\n"));
        assertTrue(request("GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
    }

    @Test
    public void restrictedServerServesOnlyBelowHtmlPath() throws Exception {
        server = new RestrictedNanoHTTPD(0, "127.0.0.1");
        port = portOf(server);
        ServerSocket socket = serverSocketOf(server);
        assertTrue("bound to the configured address only", socket.getInetAddress().isLoopbackAddress());

        String file = get("/fr/fserve/hello.txt");
        assertTrue(file, file.startsWith("HTTP/1.1 200 OK"));
        assertTrue(file, file.endsWith("hello from html_path"));

        String escape = get("/fr/fserve/../secret.txt");
        assertTrue(escape, escape.startsWith("HTTP/1.1 403"));
        assertFalse(escape, escape.contains("outside html_path"));
        String encodedEscape = get("/fr/fserve/%2e%2e/secret.txt");
        assertTrue(encodedEscape, encodedEscape.startsWith("HTTP/1.1 403"));

        assertTrue(get("/favicon.ico").startsWith("HTTP/1.1 404"));
        String root = get("/");
        assertTrue(root, root.startsWith("HTTP/1.1 301"));
        assertTrue(root, root.contains("\r\nLocation: /fr/\r\n"));
        String elsewhere = get("/other/page");
        assertTrue(elsewhere, elsewhere.startsWith("HTTP/1.1 200"));
        assertTrue(elsewhere, elsewhere.contains("url=/fr/fhtml?mode=main"));
    }

    @Test
    public void unlicensedCommandsAreRefusedAndLoginLocksOutThenReleases() throws Exception {
        server = new RestrictedNanoHTTPD(0, "127.0.0.1");
        port = portOf(server);

        String status = get("/fr/fstatus");
        assertTrue(status, status.contains("<!-- LICENSE_EXPIRED -->"));

        String badKey = get("/fr/factivate?activationKey=ANY-KEY-1234");
        assertTrue(badKey, badKey.startsWith("HTTP/1.1 404"));
        assertTrue(badKey, badKey.contains("The activation key specified was not valid."));
        String noKey = get("/fr/factivate");
        assertTrue(noKey, noKey.contains("\r\nLocation: /fr/manualActivation\r\n"));

        String cookie = "FusionReactorAuthorization.test=admin:" + FusionReactor.md5("admin" + "test-secret");
        String good = login("admin");
        assertTrue(good, good.contains("\r\nSet-Cookie: " + cookie + ";Path=/;HttpOnly\r\n"));
        assertTrue("still unlicensed after login", good.contains("<!-- LICENSE_EXPIRED -->"));

        String unknown = request("GET /fr/fhtml?mode=main&username=nobody&loginpagepassword=x HTTP/1.1\r\n\r\n");
        assertTrue("an unknown user is a failed login: " + unknown,
                unknown.contains("\r\nSet-Cookie: FusionReactorAuthorization.test=UNAUTH;"));

        for (int i = 0; i < 2; i++) {
            String bad = login("wrong" + i);
            assertTrue(bad, bad.contains("\r\nSet-Cookie: FusionReactorAuthorization.test=UNAUTH;"));
        }
        String locked = login("admin");
        assertTrue("the right password is refused during the lockout: " + locked,
                locked.contains("\r\nSet-Cookie: FusionReactorAuthorization.test=UNAUTH;"));

        // the lock lifts once the failures are older than authentication.timeout
        AuthenticationTimer timer = AuthenticationTimer.instance("UI_LOGIN");
        long deadline = System.currentTimeMillis() + 30000;
        while (!timer.canAttempt() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        String released = login("admin");
        assertTrue(released, released.contains("\r\nSet-Cookie: " + cookie + ";Path=/;HttpOnly\r\n"));
    }

    private String login(String password) throws Exception {
        String body = "username=admin&loginpagepassword=" + password + "&mode=main";
        return request("POST /fr/fhtml HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private String get(String path) throws Exception {
        return request("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
    }

    private String request(String raw) throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10000);
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(raw.getBytes("ISO-8859-1"));
            socket.getOutputStream().flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    /** The server keeps its socket to itself; the test reads the port it was given. */
    private static ServerSocket serverSocketOf(NanoHTTPD server) throws Exception {
        Field field = NanoHTTPD.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        return (ServerSocket) field.get(server);
    }

    private static int portOf(NanoHTTPD server) throws Exception {
        return serverSocketOf(server).getLocalPort();
    }

    private static void write(File file, String text) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
