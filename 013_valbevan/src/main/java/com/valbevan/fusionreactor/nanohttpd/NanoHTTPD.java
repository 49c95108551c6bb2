package com.valbevan.fusionreactor.nanohttpd;

import com.valbevan.fusionreactor.http.HTTP;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small embedded HTTP server. It listens on a port from the moment it is constructed, reads each
 * request (request line, headers, query string and form body), hands it to {@link #serve} and sends
 * the {@link Response} it returns. Every connection carries one request and is then closed.
 * <p>
 * Header names are passed to {@link #serve} in lower case; parameter values are URL-decoded. A
 * multipart/form-data body posted with a "licenseform" parameter gives the uploaded file's bytes
 * as the "license" parameter (see {@link #retrieveLicense}).
 */
public abstract class NanoHTTPD {

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_BADREQUEST = "400 Bad Request";
    public static final String HTTP_TOOLARGE = "413 Payload Too Large";
    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html;charset=UTF-8";

    /**
     * The request line and headers together may not be longer than this.
     */
    private static final int MAX_HEADER_SIZE = 64 * 1024;

    /**
     * Request bodies longer than this are refused.
     */
    private static final int MAX_BODY_SIZE = 16 * 1024 * 1024;

    /**
     * A client that sends nothing for this long is dropped.
     */
    private static final int SOCKET_TIMEOUT = 60 * 1000;

    /**
     * Requests handled at the same time; when all are busy the listener serves the next connection
     * itself, so no more are accepted until one finishes.
     */
    private static final int MAX_SESSIONS = 32;

    private final ServerSocket serverSocket;
    private final Thread listener;
    private final ThreadPoolExecutor sessions;
    private volatile boolean running = true;

    /**
     * Starts the server.
     *
     * @param port        the TCP port to listen on
     * @param inetaddress the address of the interface to listen on; null or empty listens on all
     *                    interfaces
     * @throws IOException when the port cannot be bound
     */
    public NanoHTTPD(int port, String inetaddress) throws IOException {
        InetAddress bindAddress = null;
        if (inetaddress != null && inetaddress.trim().length() > 0) {
            bindAddress = InetAddress.getByName(inetaddress.trim());
        }

        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, port), 50);

        final AtomicInteger sessionCount = new AtomicInteger();
        sessions = new ThreadPoolExecutor(0, MAX_SESSIONS, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "FusionReactor Web Server Session " + sessionCount.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            }, new ThreadPoolExecutor.CallerRunsPolicy());

        listener = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket socket = serverSocket.accept();
                        sessions.execute(new HTTPSession(socket));
                    } catch (IOException ioe) {
                        // the socket was closed by stop(), or one accept failed: go on while running
                    }
                }
            }
        }, "FusionReactor Web Server");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Answers one request.
     *
     * @param uri           the percent-decoded path of the request, without the query string
     * @param method        the request method, for example "GET"
     * @param header        the request headers, names in lower case
     * @param parms         the parameters from the query string and a form body
     * @param os            the client's stream, for handlers that write the whole reply themselves and
     *                      then return a response marked {@link Response#served}
     * @param remoteAddress the client's address
     * @return the reply to send
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, OutputStream os,
        InetAddress remoteAddress);

    /**
     * Stops listening and closes the port. Requests already being answered run to their end.
     */
    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ioe) {
            // already closed
        }
        sessions.shutdown();
        try {
            listener.join(5000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves a file below a folder; see {@link HTTP#serveFile(String, Map, File, boolean, String)}.
     *
     * @param uri                   the decoded path below homeDir
     * @param header                the request headers
     * @param homeDir               the folder files are served from
     * @param allowDirectoryListing whether a folder without an index page is listed
     * @param uriprefix             the URL path homeDir is served under, for the links of a listing
     */
    public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing, String uriprefix) {
        com.valbevan.fusionreactor.http.Response file = HTTP.serveFile(uri, header, homeDir, allowDirectoryListing, uriprefix);
        Response r = new Response();
        r.status = file.status;
        r.mimeType = file.mimeType;
        r.data = file.data;
        r.header.putAll(file.header);
        return r;
    }

    /**
     * Reads the uploaded license file from a multipart/form-data request body.
     *
     * @see HTTP#retrieveLicense(BufferedInputStream)
     */
    public static byte[] retrieveLicense(BufferedInputStream in) throws IOException {
        return HTTP.retrieveLicense(in);
    }

    /**
     * Reads an HTTP header date, for example "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static Date dateParse(String date) throws ParseException {
        return HTTP.dateParse(date);
    }

    /**
     * Reads one request from a connection, answers it and closes the connection.
     */
    private class HTTPSession implements Runnable {

        private final Socket socket;

        HTTPSession(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setSoTimeout(SOCKET_TIMEOUT);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                try {
                    handle(in, out);
                } finally {
                    out.flush();
                }
            } catch (SocketException se) {
                // the client went away
            } catch (IOException ioe) {
                // the client went away or timed out
            } finally {
                try {
                    socket.close();
                } catch (IOException ioe) {
                    // nothing left to do
                }
            }
        }

        private void handle(InputStream in, OutputStream out) throws IOException {
            String head = readHead(in);
            if (head == null) {
                // closed before a complete request arrived
                return;
            }
            if (head.length() > MAX_HEADER_SIZE) {
                sendError(out, HTTP_TOOLARGE, "The request headers are too large.");
                return;
            }

            String[] lines = head.split("\r?\n");
            StringTokenizer requestLine = new StringTokenizer(lines[0]);
            if (requestLine.countTokens() < 2) {
                sendError(out, HTTP_BADREQUEST, "BAD REQUEST: Syntax error.");
                return;
            }
            String method = requestLine.nextToken().toUpperCase(Locale.ENGLISH);
            String target = requestLine.nextToken();

            Properties parms = new Properties();
            String uri = target;
            int query = target.indexOf('?');
            if (query >= 0) {
                decodeParms(target.substring(query + 1), parms);
                uri = target.substring(0, query);
            }
            uri = decodePath(uri);

            Properties header = new Properties();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    header.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH), lines[i].substring(colon + 1).trim());
                }
            }

            byte[] body = new byte[0];
            String contentLength = header.getProperty("content-length");
            if (contentLength != null) {
                long length;
                try {
                    length = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException nfe) {
                    sendError(out, HTTP_BADREQUEST, "BAD REQUEST: Content-Length is not a number.");
                    return;
                }
                if (length > MAX_BODY_SIZE) {
                    sendError(out, HTTP_TOOLARGE, "The request body is too large.");
                    return;
                }
                body = readBody(in, (int) Math.max(length, 0));
            }

            String contentType = header.getProperty("content-type", "").toLowerCase(Locale.ENGLISH);
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                decodeParms(new String(body, "ISO-8859-1"), parms);
            } else if (contentType.startsWith("multipart/form-data") && parms.getProperty("licenseform") != null) {
                parms.put("license", retrieveLicense(new BufferedInputStream(new ByteArrayInputStream(body))));
            }

            Response r;
            try {
                r = serve(uri, method, header, parms, out, socket.getInetAddress());
            } catch (Throwable t) {
                sendError(out, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: " + t);
                return;
            }

            if (r == null) {
                sendError(out, HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: serve() returned no response.");
            } else if (!r.served) {
                sendResponse(out, r, !"HEAD".equals(method));
            }
        }

        /**
         * The request line and headers, up to the empty line; null when the stream ends first. Reading
         * stops just past the limit, so an oversized head comes back longer than MAX_HEADER_SIZE.
         */
        private String readHead(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream(1024);
            int lineLength = 0;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    if (head.size() == 0) {
                        // a line break before the request line
                        continue;
                    }
                    if (lineLength == 0) {
                        return head.toString("ISO-8859-1").trim();
                    }
                    head.write('\n');
                    lineLength = 0;
                } else {
                    head.write(c);
                    lineLength++;
                }
                if (head.size() > MAX_HEADER_SIZE) {
                    return head.toString("ISO-8859-1");
                }
            }
            return null;
        }

        private byte[] readBody(InputStream in, int length) throws IOException {
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int n = in.read(body, read, length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            if (read < length) {
                byte[] shorter = new byte[read];
                System.arraycopy(body, 0, shorter, 0, read);
                return shorter;
            }
            return body;
        }

        private void sendError(OutputStream out, String status, String message) throws IOException {
            sendResponse(out, new Response(status, MIME_PLAINTEXT, message), true);
        }

        private void sendResponse(OutputStream out, Response r, boolean withBody) throws IOException {
            StringBuilder head = new StringBuilder(256);
            head.append("HTTP/1.1 ").append(r.status == null ? HTTP_INTERNALERROR : oneLine(r.status)).append("\r\n");
            if (r.mimeType != null) {
                head.append("Content-Type: ").append(oneLine(r.mimeType)).append("\r\n");
            }
            boolean hasDate = false;
            boolean hasConnection = false;
            for (Iterator i = r.header.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = oneLine(String.valueOf(entry.getKey()));
                hasDate |= name.equalsIgnoreCase("Date");
                hasConnection |= name.equalsIgnoreCase("Connection");
                head.append(name).append(": ").append(oneLine(String.valueOf(entry.getValue()))).append("\r\n");
            }
            if (!hasDate) {
                head.append("Date: ").append(HTTP.dateFormat(new Date())).append("\r\n");
            }
            if (!hasConnection) {
                // one request per connection
                head.append("Connection: close\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes("UTF-8"));

            if (r.data != null) {
                try {
                    if (withBody) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = r.data.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                } finally {
                    r.data.close();
                }
            }
            out.flush();
        }

        /**
         * Drops line breaks, so a value cannot start a header of its own.
         */
        private String oneLine(String value) {
            return value.replace("\r", "").replace("\n", "");
        }
    }

    /**
     * Adds the name=value pairs of a query string or form body to the parameters, URL-decoded as
     * UTF-8. Of a repeated name the first value is kept.
     */
    private static void decodeParms(String parms, Properties p) {
        StringTokenizer pairs = new StringTokenizer(parms, "&");
        while (pairs.hasMoreTokens()) {
            String pair = pairs.nextToken();
            int eq = pair.indexOf('=');
            String name = decodeComponent(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decodeComponent(pair.substring(eq + 1)) : "";
            if (name.length() > 0 && !p.containsKey(name)) {
                p.put(name, value);
            }
        }
    }

    private static String decodeComponent(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            return text;
        } catch (IllegalArgumentException iae) {
            // broken percent-encoding: kept as sent
            return text;
        }
    }

    /**
     * Percent-decodes a path; unlike a query string, "+" stands for itself there.
     */
    private static String decodePath(String path) {
        return decodeComponent(path.replace("+", "%2B"));
    }
}
