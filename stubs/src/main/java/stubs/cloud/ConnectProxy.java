/*
 * Replacement for the HTTP proxy that a network puts between the program and the cloud service, which the signal
 * client (029_impl NettyHttpConnectTunnelProxy) tunnels through with HTTP CONNECT: a small working proxy on loopback.
 * It reads each CONNECT request and keeps its target and Proxy-Authorization header, asks for Basic credentials with a
 * 407 when it was given a user and the request carries other ones, and once the request is allowed relays the bytes
 * both ways between the client and the target (or, when given one, a loopback replacement that stands for every
 * target). Point the program's own proxy settings (fr.http.proxyHost, fr.http.proxyPort, ...) at it.
 */
package stubs.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The proxy replacement. Start it with {@link #start()}, stop it with {@link #close()}.
 */
public class ConnectProxy implements AutoCloseable {

    /** A request the proxy received. */
    public static final class Request {
        /** e.g. CONNECT */
        public final String method;
        /** the request target, e.g. localhost:4711/ */
        public final String target;
        /** the Proxy-Authorization header, or null */
        public final String authorization;

        Request(String method, String target, String authorization) {
            this.method = method;
            this.target = target;
            this.authorization = authorization;
        }
    }

    private final String expectedAuthorization;
    private volatile InetSocketAddress destination;
    private final List<Request> requests = new ArrayList<Request>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private ServerSocket server;

    /**
     * @param user the user the proxy asks for, or null for a proxy that asks for none
     * @param password the user's password
     */
    public ConnectProxy(String user, String password) {
        expectedAuthorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Tunnels every CONNECT to the given address instead of the host it names, for a replacement that stands for a
     * remote service.
     */
    public ConnectProxy routeTo(InetSocketAddress destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Starts listening on loopback, on a free port.
     */
    public ConnectProxy start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        keep(client);
                        daemon(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
        return this;
    }

    /**
     * @return the port the proxy listens on (on loopback)
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * @return every request received so far, oldest first
     */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void close() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (sockets) {
            for (Socket s : sockets) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            List<String> head;
            while ((head = readHead(in)) != null) {
                String[] line = head.get(0).split(" ");
                String authorization = null;
                for (String header : head) {
                    if (header.toLowerCase().startsWith("proxy-authorization:")) {
                        authorization = header.substring(header.indexOf(':') + 1).trim();
                    }
                }
                synchronized (requests) {
                    requests.add(new Request(line[0], line.length > 1 ? line[1] : null, authorization));
                }
                if (!"CONNECT".equals(line[0]) || line.length < 2) {
                    write(out, "HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                    break;
                }
                if (expectedAuthorization != null && !expectedAuthorization.equals(authorization)) {
                    write(out, "HTTP/1.1 407 Proxy Authentication Required\r\n"
                            + "Proxy-Authenticate: Basic realm=\"loopback\"\r\nContent-Length: 0\r\n\r\n");
                    continue;
                }
                Socket target = connect(line[1]);
                if (target == null) {
                    write(out, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                    break;
                }
                write(out, "HTTP/1.1 200 Connection established\r\n\r\n");
                final InputStream fromTarget = target.getInputStream();
                final OutputStream toClient = out;
                daemon(new Runnable() {
                    public void run() {
                        relay(fromTarget, toClient);
                    }
                });
                relay(in, target.getOutputStream());
                target.close();
                break;
            }
        } catch (IOException e) {
            // the connection ends
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Connects to a target named host:port (anything after the port's digits is ignored), or to the destination. */
    private Socket connect(String target) {
        if (destination != null) {
            try {
                Socket socket = new Socket();
                socket.connect(destination, 5000);
                keep(socket);
                return socket;
            } catch (IOException refused) {
                return null;
            }
        }
        int colon = target.lastIndexOf(':');
        if (colon < 1) {
            return null;
        }
        String rest = target.substring(colon + 1);
        int digits = 0;
        while (digits < rest.length() && Character.isDigit(rest.charAt(digits))) {
            digits++;
        }
        if (digits == 0) {
            return null;
        }
        int port = Integer.parseInt(rest.substring(0, digits));
        try {
            for (InetAddress address : InetAddress.getAllByName(target.substring(0, colon))) {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(address, port), 5000);
                    keep(socket);
                    return socket;
                } catch (IOException refused) {
                    socket.close();
                }
            }
        } catch (IOException unknown) {
            // no such host
        }
        return null;
    }

    /** Reads a request head up to the empty line, byte by byte so that no tunnelled byte is taken. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int end = line.length() > 0 && line.charAt(line.length() - 1) == '\r' ? line.length() - 1 : line.length();
                if (end == 0) {
                    return lines.isEmpty() ? null : lines;
                }
                lines.add(line.substring(0, end));
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        return null;
    }

    private static void relay(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = from.read(buffer)) != -1;) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private void keep(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "ConnectProxy");
        t.setDaemon(true);
        t.start();
    }
}
