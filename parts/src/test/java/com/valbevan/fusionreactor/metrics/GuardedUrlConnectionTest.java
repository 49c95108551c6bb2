package com.valbevan.fusionreactor.metrics;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * A GET through a local socket: the request line of a URL without a query, and a chunked body
 * whose first chunk holds a line break.
 */
public class GuardedUrlConnectionTest {

    @Test
    public void plainPathAndChunkedBodyWithLineBreak() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final AtomicReference<String> requestLine = new AtomicReference<String>();
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    requestLine.set(in.readLine());
                    for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "a\r\nhello\r\nwor\r\n2\r\nld\r\n0\r\n\r\n").getBytes("US-ASCII"));
                    out.flush();
                    s.close();
                } catch (Exception e) {
                    // the client's assertions report it
                }
            }
        };
        peer.start();
        try {
            GuardedUrlConnection c = new GuardedUrlConnection(
                    new URL("http://127.0.0.1:" + server.getLocalPort() + "/x"), 5000, new HashMap());
            c.connect();
            String body = c.getContent();
            peer.join(5000);

            assertEquals("GET /x HTTP/1.1", requestLine.get());
            assertEquals(200, c.getResultCode());
            assertEquals("helloworld", body);
        } finally {
            server.close();
        }
    }
}
