package com.valbevan.fusionreactor.fac.rest;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.universalProcessor.ResponseProxy;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * The FR-REST API ("frest" command), through which the FusionAnalytics Connector of other
 * instances sends logs to this one when it acts as FRAM, and the client side of it.
 * <p>
 * Commands, given as the "cmd" parameter:
 * <ul>
 * <li>"hello": answers with a greeting starting with {@link #HELLO_FRAM}, the instance name and the
 * version;</li>
 * <li>"upload": a form POST with "source" (instance name), "file" (file name), "created" (ms since
 * the epoch) and "data" (the file, base64); the file is stored as an archive and, if this instance
 * has FusionAnalytics targets, queued to be sent on.</li>
 * </ul>
 * Access follows "rest.enabled": "disabled", "localnoauth" (loopback only), "localauth" (loopback
 * only, with HTTP Basic authentication as "rest.username"/"rest.password") or "auth" (anywhere,
 * with authentication).
 */
public class RestProcessor {

    public static final String CMD_HELLO = "hello";
    public static final String CMD_UPLOAD = "upload";
    /** Start of the greeting of a FusionReactor REST (FRAM) interface. */
    public static final String HELLO_FRAM = "FRAM";
    /** Start of the greeting of a FusionAnalytics DataCollector. */
    public static final String HELLO_FADC = "FADC";

    public static final String REST_DISABLED = "disabled";
    public static final String REST_LOCAL_NOAUTH = "localnoauth";
    public static final String REST_LOCAL_AUTH = "localauth";
    public static final String REST_AUTH = "auth";

    private static final int UPLOAD_TIMEOUT = 120000;

    private final String uri;
    private final String method;
    private final Properties headers;
    private final Properties params;
    private final ResponseProxy proxy;
    private final InetAddress remoteAddress;

    public RestProcessor(String uri, String method, Properties headers, Properties params, ResponseProxy proxy, InetAddress remoteAddress) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.params = params;
        this.proxy = proxy;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Serves the request and writes the response to the client.
     */
    public void process() {
        try {
            String mode = FusionReactor.configuration.getStringValue("rest.enabled", REST_DISABLED);
            if (REST_DISABLED.equals(mode)) {
                respond(403, "Forbidden", "The FR-REST API is disabled.");
                return;
            }
            boolean localOnly = !REST_AUTH.equals(mode);
            if (localOnly && (remoteAddress == null || !remoteAddress.isLoopbackAddress())) {
                respond(403, "Forbidden", "The FR-REST API is only available locally.");
                return;
            }
            if (!REST_LOCAL_NOAUTH.equals(mode) && !authenticated()) {
                respond(401, "Unauthorized", "Authentication is required.");
                return;
            }
            String cmd = params.getProperty("cmd", CMD_HELLO);
            if (CMD_HELLO.equals(cmd)) {
                respond(200, "OK", HELLO_FRAM + " " + FusionReactor.getInstanceName() + " " + FusionReactor.getVersionString());
            } else if (CMD_UPLOAD.equals(cmd)) {
                if (!"POST".equalsIgnoreCase(method)) {
                    respond(405, "Method Not Allowed", "Uploads must be posted.");
                    return;
                }
                respond(200, "OK", receive());
            } else {
                respond(400, "Bad Request", "Unknown FR-REST command '" + cmd + "'.");
            }
        } catch (UploadException e) {
            respondQuietly(400, "Bad Request", e.getMessage());
        } catch (Exception e) {
            FusionReactor.log("FR-REST request " + uri + " failed", e);
            respondQuietly(500, "Internal Server Error", "The request could not be served: " + e.getMessage());
        }
    }

    /**
     * Checks the HTTP Basic credentials against "rest.username" and "rest.password".
     */
    private boolean authenticated() throws UnsupportedEncodingException {
        String storedPassword = FusionReactor.configuration.getStringValue("rest.password", "");
        if (storedPassword.length() == 0) {
            return false;
        }
        String authorization = header("authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String user = FusionReactor.configuration.getStringValue("rest.username", "restuser");
        boolean userOk = user.equals(credentials.substring(0, colon));
        boolean passwordOk = MessageDigest.isEqual(Des.dec(storedPassword).getBytes("UTF-8"), credentials.substring(colon + 1).getBytes("UTF-8"));
        return userOk && passwordOk;
    }

    private String header(String name) {
        for (Enumeration e = headers.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.equalsIgnoreCase(name)) {
                return headers.getProperty(key);
            }
        }
        return null;
    }

    /**
     * Stores an uploaded file as an archive and queues it to be sent on.
     *
     * @return the answer to the client
     */
    private String receive() throws IOException, ArchiveException, UploadException {
        String source = params.getProperty("source");
        String name = params.getProperty("file");
        String data = params.getProperty("data");
        if (source == null || name == null || data == null) {
            throw new UploadException("An upload needs source, file and data.");
        }
        // Only the last path element of the given name is used.
        name = new File(name.replace('\\', '/')).getName();
        if (name.length() == 0 || name.startsWith(".")) {
            throw new UploadException("Invalid file name.");
        }
        Date created = new Date();
        try {
            created = new Date(Long.parseLong(params.getProperty("created", String.valueOf(created.getTime()))));
        } catch (NumberFormatException e) {
            // keep the time of receipt
        }
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new UploadException("The data is not base64.");
        }
        File incoming = File.createTempFile("frest-", "-" + name);
        try {
            OutputStream out = new FileOutputStream(incoming);
            try {
                out.write(content);
            } finally {
                out.close();
            }
            Archive archive = Archiver.instance().put(incoming, source, "Received through FR-REST from " + remoteAddress.getHostAddress(), created, true);
            archive.setRemote(true);
            archive.setMode(Archive.MODE_FRAM_IN_REF);
            archive.addHistoryEntry("FR-REST", "Received " + name + " (" + content.length + " bytes) from " + source + ".");
            if (FusionReactor.configuration.getBooleanValue("fac.processor.enable", true)) {
                String relative = relativeName(archive.getArchive());
                Processor.instance().enqueue(new ProcessorQueueEntry(source, relative, FRAMMode.STANDARD));
            }
            return "OK " + archive.getArchive().getName();
        } finally {
            incoming.delete();
        }
    }

    private static String relativeName(File file) {
        File root = Archiver.instance().getArchiveSystemFolder();
        String path = file.getAbsolutePath();
        String rootPath = root == null ? null : root.getAbsolutePath() + File.separator;
        return rootPath != null && path.startsWith(rootPath) ? path.substring(rootPath.length()) : path;
    }

    private void respondQuietly(int status, String message, String body) {
        try {
            respond(status, message, body);
        } catch (IOException e) {
            // the client has gone
        }
    }

    private void respond(int status, String message, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        HttpServletResponse servletResponse = proxy.getServletResponse();
        if (servletResponse != null) {
            servletResponse.setStatus(status);
            servletResponse.setContentType("text/plain; charset=UTF-8");
            if (status == 401) {
                servletResponse.setHeader("WWW-Authenticate", "Basic realm=\"FR-REST\"");
            }
            servletResponse.setContentLength(bytes.length);
        }
        OutputStream out = proxy.getOutputStream();
        if (servletResponse == null) {
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.0 ").append(status).append(' ').append(message).append("\r\n");
            head.append("Content-Type: text/plain; charset=UTF-8\r\n");
            if (status == 401) {
                head.append("WWW-Authenticate: Basic realm=\"FR-REST\"\r\n");
            }
            head.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
            out.write(head.toString().getBytes("ISO-8859-1"));
        }
        out.write(bytes);
        out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // Client side
    // ------------------------------------------------------------------------------------------

    /**
     * Opens a request for a command to an FR-REST service, with HTTP Basic authentication from the
     * credentials in the URL's authority.
     *
     * @param target the service URL, e.g. "http://user:password@host:8088/fusionreactor/frest.cfm"
     * @param cmd the command
     * @param timeout connect and read timeout, in milliseconds
     */
    public static HttpURLConnection openConnection(URL target, String cmd, int timeout) throws IOException {
        URL plain = URLUtils.getURLWithoutAuthority(target);
        String url = plain.toString();
        url += (url.indexOf('?') < 0 ? "?" : "&") + "cmd=" + URLEncoder.encode(cmd, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        String user = URLUtils.getUsername(target);
        if (user != null) {
            String password = URLUtils.getPassword(target);
            String credentials = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        }
        return connection;
    }

    /**
     * Sends a file to an FR-REST service with the "upload" command.
     *
     * @param target the service URL, with its credentials
     * @param source the name of the instance the file comes from
     * @param file the file
     * @param created the time the file was made
     * @param progress where the percentage sent so far is recorded, under progressKey; may be null
     * @throws IOException if the file could not be sent or the service refused it
     */
    public static void upload(URL target, String source, File file, Date created, ProcessorQueueEntry progress, String progressKey)
            throws IOException {
        HttpURLConnection connection = openConnection(target, CMD_UPLOAD, UPLOAD_TIMEOUT);
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setChunkedStreamingMode(64 * 1024);
            Writer out = new OutputStreamWriter(connection.getOutputStream(), "ISO-8859-1");
            out.write("source=" + URLEncoder.encode(source == null ? "" : source, "UTF-8"));
            out.write("&file=" + URLEncoder.encode(file.getName(), "UTF-8"));
            out.write("&created=" + (created == null ? file.lastModified() : created.getTime()));
            out.write("&data=");
            long length = Math.max(1, file.length());
            long sent = 0;
            InputStream in = new FileInputStream(file);
            try {
                // Base64 in whole 3-byte groups so the pieces join into one valid value.
                byte[] buf = new byte[3 * 16 * 1024];
                int n;
                while ((n = readFully(in, buf)) > 0) {
                    byte[] chunk = n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
                    out.write(URLEncoder.encode(Base64.getEncoder().encodeToString(chunk), "UTF-8"));
                    sent += n;
                    if (progress != null) {
                        progress.setProgress(progressKey, (int) Math.min(99, sent * 100 / length));
                    }
                }
            } finally {
                in.close();
            }
            out.flush();
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("The server answered " + status + " " + connection.getResponseMessage());
            }
            connection.getInputStream().close();
            if (progress != null) {
                progress.setProgress(progressKey, 100);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        int n;
        while (total < buf.length && (n = in.read(buf, total, buf.length - total)) > 0) {
            total += n;
        }
        return total;
    }

    /**
     * Checks the FR-REST settings of an incoming configuration: the authenticated modes need a
     * password.
     *
     * @throws ConfigurationInvalidException if an authenticated mode is chosen without a password
     */
    public static void fixUpIncomingConfiguration(Configuration current, Configuration newConfig) throws ConfigurationInvalidException {
        String mode = newConfig.getStringValue("rest.enabled");
        if (REST_LOCAL_AUTH.equals(mode) || REST_AUTH.equals(mode)) {
            String password = newConfig.getStringValue("rest.password");
            if (password == null || password.length() == 0) {
                throw new ConfigurationInvalidException("Set an FR-REST password before enabling authenticated FR-REST access.");
            }
        }
    }

    /**
     * An upload the client got wrong.
     */
    private static class UploadException extends Exception {
        private static final long serialVersionUID = 1L;

        UploadException(String message) {
            super(message);
        }
    }
}
