package com.valbevan.fusionreactor.agent.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;

/**
 * A tiny HTTP server that answers every request on the instance port with one plain text message.
 * The agent starts it in place of the web interface when it cannot start, so whoever opens the
 * instance's address in a browser reads why.
 * <p>
 * It runs on one daemon thread, answers one connection at a time and never keeps the JVM alive.
 */
public class HttpServer {

    /**
     * The instance port used when the agent's "address" argument names none.
     */
    public static final int DEFAULT_PORT = 8088;

    /**
     * A client gets this long to send its request before the connection is answered anyway.
     */
    private static final int READ_TIMEOUT_MS = 5000;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ServerSocket serverSocket;

    private final byte[] body;

    private volatile boolean running = true;

    /**
     * Binds the port on all addresses and starts answering.
     *
     * @param port    the port to listen on
     * @param message the message every request is answered with
     * @throws IOException if the port cannot be bound
     */
    public HttpServer(int port, String message) throws IOException {
        this.body = ("FusionReactor\n\n" + message + "\n").getBytes(UTF8);
        this.serverSocket = new ServerSocket(port);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "FusionReactor Error Message Server");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads the port from the agent's "address" argument, which is a port, optionally joined by ':'
     * to an IPv4 address in either order, for example "8088" or "127.0.0.1:8088".
     *
     * @param address the address argument, may be null
     * @return the port it names, or {@link #DEFAULT_PORT} when it names none
     */
    public static int getServerPort(String address) {
        if (address == null) {
            return DEFAULT_PORT;
        }
        for (String part : address.trim().split(":")) {
            String s = part.trim();
            if (s.matches("^[0-9]{1,5}$")) {
                int port = Integer.parseInt(s);
                if (port > 0 && port <= 65535) {
                    return port;
                }
            }
        }
        return DEFAULT_PORT;
    }

    /**
     * Closes the server socket, which ends the serving thread. Calling it again does nothing.
     */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (SocketException e) {
                // the socket was closed by stop()
                return;
            } catch (IOException e) {
                continue;
            }
            try {
                answer(socket);
            } catch (IOException ignored) {
                // the client went away; nothing to report
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void answer(Socket socket) throws IOException {
        socket.setSoTimeout(READ_TIMEOUT_MS);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
        boolean head = false;
        try {
            // the request line and headers are read up to the empty line; the request itself does
            // not change the answer
            String line = reader.readLine();
            head = line != null && line.startsWith("HEAD ");
            while (line != null && line.length() > 0) {
                line = reader.readLine();
            }
        } catch (IOException e) {
            // a slow or silent client still gets the message
        }
        String header = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(header.getBytes(UTF8));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }
}
