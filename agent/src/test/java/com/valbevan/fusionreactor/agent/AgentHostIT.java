package com.valbevan.fusionreactor.agent;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the host applications (stubs/host-app: Jetty 9.4 and H2; stubs/host-app-jakarta: Tomcat 10.1) with the packaged
 * agent as their -javaagent, sends them requests and reads what the agent wrote about them in its instance folder's
 * request and JDBC logs.
 */
public class AgentHostIT {

    @Test
    public void requestsAndStatementsOfTheHostAreTrackedLoggedAndCompressed() throws Exception {
        File instance = newInstance();

        // The first start writes the instance's configuration; the request and JDBC logs and response compression
        // (of every type and URL) are then switched on in it, as the settings pages save them.
        File conf = new File(instance, "conf/reactor.conf");
        Process first = start(instance, freePort());
        waitFor(conf, "logpath=", first);
        waitFor(new File(instance, "log"), null, first);
        stop(first);
        Files.write(conf.toPath(), ("request.logfile.active=true\njdbc.logfile.active=true\njdbc.logfile.query.active=true\n"
                + "gzip.response.active=true\ngzip.response.typelist.count=0\ngzip.response.urllist.count=0\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);

        int port = freePort();
        Process host = start(instance, port);
        try {
            String base = "http://127.0.0.1:" + port;
            waitForHttp(base + "/quick", host);
            assertTrue(get(base + "/error").startsWith("500"));
            assertTrue(get(base + "/query?sql=SELECT%20*%20FROM%20ITEMS&maxRows=5").contains("rows=5"));
            assertTrue(get(base + "/prepared?id=7").contains("item 7"));
            // the agent's row limit, set on the connection, stops the result of 1000 rows
            assertTrue(get(base + "/query?rowlimit=3").contains("rows=3"));

            HttpURLConnection gzip = (HttpURLConnection) new URL(base + "/stream?kb=64").openConnection();
            gzip.setRequestProperty("Accept-Encoding", "gzip");
            assertTrue(String.valueOf(gzip.getHeaderFields()), "gzip".equals(gzip.getContentEncoding()));
            assertTrue(readAll(new java.util.zip.GZIPInputStream(gzip.getInputStream())).length == 64 * 1024);

            File requests = logFile(instance, "request-0.log");
            String errorLine = waitForLine(requests, "COMPLETED", "GET /error", host);
            assertTrue(errorLine, errorLine.contains(" 500 "));
            String queryLine = waitForLine(requests, "COMPLETED", "GET /query", host);
            // one statement, its times, five rows
            assertTrue(queryLine, queryLine.matches(".*\"\" 1 \\d+ \\d+ 5 .*"));
            File jdbc = logFile(instance, "jdbc-0.log");
            waitForLine(jdbc, "GET /query", "\"SELECT * FROM ITEMS\"", host);
            // the bound parameter shown in the statement
            waitForLine(jdbc, "GET /prepared", "\"SELECT NAME FROM ITEMS WHERE ID = 7\"", host);
        } finally {
            stop(host);
        }
    }

    @Test
    public void jakartaRequestsAreTrackedAndCompressed() throws Exception {
        File instance = newInstance();
        String jar = System.getProperty("host.jakarta.jar");
        File conf = new File(instance, "conf/reactor.conf");
        Process first = start(instance, freePort(), jar);
        waitFor(conf, "logpath=", first);
        waitFor(new File(instance, "log"), null, first);
        stop(first);
        Files.write(conf.toPath(), "request.logfile.active=true\ngzip.response.active=true\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);

        int port = freePort();
        Process host = start(instance, port, jar);
        try {
            String base = "http://127.0.0.1:" + port;
            waitForHttp(base + "/quick", host);
            assertTrue(get(base + "/error").startsWith("500"));
            HttpURLConnection gzip = (HttpURLConnection) new URL(base + "/stream?kb=64").openConnection();
            gzip.setRequestProperty("Accept-Encoding", "gzip");
            assertTrue(String.valueOf(gzip.getHeaderFields()), "gzip".equals(gzip.getContentEncoding()));
            assertTrue(readAll(new java.util.zip.GZIPInputStream(gzip.getInputStream())).length == 64 * 1024);
            String errorLine = waitForLine(logFile(instance, "request-0.log"), "COMPLETED", "GET /error", host);
            assertTrue(errorLine, errorLine.contains(" 500 "));
        } finally {
            stop(host);
        }
    }

    private static File newInstance() throws Exception {
        File instance = Files.createTempDirectory("fr-host").toFile();
        Files.copy(new File(System.getProperty("agent.jar")).toPath(), new File(instance, "fusionreactor.jar").toPath());
        File bundles = new File(instance, "osgi/env/bundle");
        assertTrue(bundles.mkdirs());
        Files.copy(new File(System.getProperty("odl.jar")).toPath(), new File(bundles, "fusionreactor-odl-bundle.jar").toPath());
        return instance;
    }

    private static Process start(File instance, int port) throws Exception {
        return start(instance, port, System.getProperty("host.jar"));
    }

    private static Process start(File instance, int port, String jar) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + new File(instance, "fusionreactor.jar").getPath() + "=name=hosttest,address=" + freePort());
        cmd.add("-Dfrstartupdelay=0");
        cmd.add("-jar");
        cmd.add(jar);
        cmd.add(String.valueOf(port));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(instance, "host-" + port + ".log")).start();
    }

    private static void stop(Process p) throws InterruptedException {
        p.destroy();
        if (!p.waitFor(20, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
        return status + " " + body;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void waitForHttp(String url, Process p) throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                if (get(url).startsWith("200")) {
                    return;
                }
            } catch (java.io.IOException e) {
                // not listening yet
            }
            check(deadline, p, url);
        }
    }

    /** The log file of the dated log folder that the configuration's logpath names. */
    private static File logFile(File instance, String name) throws Exception {
        for (String line : Files.readAllLines(new File(instance, "conf/reactor.conf").toPath())) {
            if (line.startsWith("logpath=")) {
                return new File(line.substring("logpath=".length()).replace("\\:", ":"), name);
            }
        }
        throw new AssertionError("no logpath in the configuration");
    }

    private static void waitFor(File file, String text, Process p) throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        while (!file.exists() || (text != null && !new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text))) {
            check(deadline, p, file + " " + text);
        }
    }

    private static String waitForLine(File file, String a, String b, Process p) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) {
                    if (line.contains(a) && line.contains(b)) {
                        return line;
                    }
                }
            }
            check(deadline, p, file + ": " + a + " " + b);
        }
    }

    private static void check(long deadline, Process p, String what) throws InterruptedException {
        if (!p.isAlive() || System.currentTimeMillis() > deadline) {
            throw new AssertionError("not seen: " + what);
        }
        Thread.sleep(250);
    }
}
