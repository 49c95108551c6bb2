package com.valbevan.fusionreactor.http;

import com.valbevan.fusionreactor.toolkit.HTTPConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * HTTP helpers shared by the core's web server and its page dispatch: static file serving from the
 * html folder, the dates of the protocol and the reading of an uploaded license file.
 */
public final class HTTP {

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_REDIRECT = "301 Moved Permanently";
    public static final String HTTP_NOTMODIFIED = "304 Not Modified";
    public static final String HTTP_FORBIDDEN = "403 Forbidden";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html;charset=UTF-8";

    /**
     * The dates of HTTP headers (RFC 1123), always in GMT, for example "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    private static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * When this class was loaded, that is when the core started; sent as the Last-Modified date of
     * resources that do not change while the core runs.
     */
    private static final String START_TIME = dateFormat(new Date());

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

    private HTTP() {
    }

    /**
     * @return the time the core started, as an HTTP date
     */
    public static String getStartTime() {
        return START_TIME;
    }

    /**
     * @return the date as an HTTP header date in GMT
     */
    public static String dateFormat(Date date) {
        return newDateFormat().format(date);
    }

    /**
     * Reads an HTTP header date.
     *
     * @throws ParseException when the text is not an RFC 1123 date
     */
    public static Date dateParse(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("No date given", 0);
        }
        return newDateFormat().parse(date.trim());
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call gets its own.
     */
    private static SimpleDateFormat newDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Serves a file below a folder for a request that came in through the servlet container; the URI
     * is still percent-encoded there, so it is decoded first. Directory links in a listing are
     * relative.
     *
     * @param uri                   the path below homeDir, for example "/images/logo.png"
     * @param headers               the request headers (If-Modified-Since is honoured)
     * @param homeDir               the folder files are served from
     * @param allowDirectoryListing whether a folder without an index page is listed
     */
    public static Response serveFile(String uri, Map headers, File homeDir, boolean allowDirectoryListing) {
        try {
            uri = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // not valid percent-encoding: the path is used as it came
        }
        return serveFile(uri, headers, homeDir, allowDirectoryListing, null);
    }

    /**
     * Serves a file below a folder. A path holding a ".." segment is refused. A folder is answered
     * with its index.html or index.htm, or else with a listing when allowed.
     *
     * @param uri                   the decoded path below homeDir, for example "/images/logo.png"
     * @param headers               the request headers, names in any case (If-Modified-Since is
     *                              honoured)
     * @param homeDir               the folder files are served from
     * @param allowDirectoryListing whether a folder without an index page is listed
     * @param uriPrefix             the URL path that homeDir is served under, used for the redirect
     *                              of a folder to its path with a trailing "/" and for the links of a
     *                              listing; null to use relative links
     */
    public static Response serveFile(String uri, Map headers, File homeDir, boolean allowDirectoryListing, String uriPrefix) {
        if (homeDir == null || !homeDir.isDirectory()) {
            return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERROR: serveFile(): the html folder is not a directory.");
        }

        uri = uri == null ? "/" : uri.trim().replace(File.separatorChar, '/');
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }
        if (!uri.startsWith("/")) {
            uri = "/" + uri;
        }

        for (String segment : uri.split("/")) {
            if (segment.trim().equals("..")) {
                return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
            }
        }

        File f = new File(homeDir, uri);
        if (!f.exists()) {
            return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
        }

        if (f.isDirectory()) {
            if (!uri.endsWith("/") && uriPrefix != null) {
                String location = uriPrefix + encodePath(uri) + "/";
                Response r = new Response(HTTP_REDIRECT, MIME_HTML,
                    "<html><body>Redirected: <a href=\"" + location + "\">" + escape(location) + "</a></body></html>");
                r.addHeader("Location", location);
                return r;
            }

            if (new File(f, "index.html").isFile()) {
                f = new File(f, "index.html");
            } else if (new File(f, "index.htm").isFile()) {
                f = new File(f, "index.htm");
            } else if (allowDirectoryListing) {
                return new Response(HTTP_OK, MIME_HTML, listDirectory(uri, f, uriPrefix));
            } else {
                return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: No directory listing.");
            }
        }

        String name = f.getName();
        String mime = HTTPConstants.getMimiType(name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");

        // Whole seconds, since an HTTP date carries no milliseconds.
        long lastModified = f.lastModified() / 1000 * 1000;
        String since = header(headers, "If-Modified-Since");
        if (since != null) {
            try {
                if (lastModified <= dateParse(since).getTime()) {
                    Response r = new Response(HTTP_NOTMODIFIED, mime, "");
                    r.addHeader("Last-Modified", dateFormat(new Date(lastModified)));
                    return r;
                }
            } catch (ParseException pe) {
                // an unreadable date is ignored and the file sent
            }
        }

        try {
            Response r = new Response(HTTP_OK, mime, new FileInputStream(f));
            r.addHeader("Content-Length", String.valueOf(f.length()));
            r.addHeader("Last-Modified", dateFormat(new Date(lastModified)));
            return r;
        } catch (IOException ioe) {
            return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }
    }

    /**
     * An HTML page that links the entries of a folder, folders first.
     */
    private static String listDirectory(String uri, File dir, String uriPrefix) {
        String base;
        if (uriPrefix != null) {
            base = uriPrefix + encodePath(uri);
        } else if (uri.endsWith("/")) {
            base = "";
        } else {
            // Relative to the folder's parent, where the browser resolves links of a path without a
            // trailing "/".
            base = encodePath(uri.substring(uri.lastIndexOf('/') + 1)) + "/";
        }
        if (uriPrefix != null && !base.endsWith("/")) {
            base += "/";
        }

        StringBuilder page = new StringBuilder();
        page.append("<html><head><title>Index of ").append(escape(uri)).append("</title></head><body>");
        page.append("<h1>Index of ").append(escape(uri)).append("</h1>");
        if (uri.length() > 1) {
            // Without a trailing "/" the browser already resolves against the parent folder.
            String parent = uriPrefix != null || uri.endsWith("/") ? base + "../" : "./";
            page.append("<a href=\"").append(parent).append("\">..</a><br>");
        }

        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (int pass = 0; pass < 2; pass++) {
                for (String name : names) {
                    File entry = new File(dir, name);
                    boolean folder = entry.isDirectory();
                    if (folder != (pass == 0)) {
                        continue;
                    }
                    page.append("<a href=\"").append(base).append(encodePath(name)).append(folder ? "/" : "").append("\">");
                    page.append(escape(name)).append(folder ? "/" : "").append("</a>");
                    if (!folder) {
                        page.append(" &nbsp;<font size=\"2\">(").append(sizeText(entry.length())).append(")</font>");
                    }
                    page.append("<br>");
                }
            }
        }
        page.append("</body></html>");
        return page.toString();
    }

    private static String sizeText(long length) {
        if (length < 1024) {
            return length + " bytes";
        }
        if (length < 1024 * 1024) {
            return (length / 1024) + "." + (length % 1024 / 103) + " KB";
        }
        return (length / (1024 * 1024)) + "." + (length % (1024 * 1024) / (1024 * 103)) + " MB";
    }

    /**
     * Percent-encodes each segment of a path, keeping the "/" between them.
     */
    private static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            try {
                encoded.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException uee) {
                encoded.append(segments[i]);
            }
        }
        return encoded.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A request header by name, whatever case the map holds the name in.
     */
    private static String header(Map headers, String name) {
        if (headers == null) {
            return null;
        }
        Object value = headers.get(name);
        if (value == null) {
            value = headers.get(name.toLowerCase(Locale.ENGLISH));
        }
        if (value == null) {
            for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
                Object key = i.next();
                if (key != null && key.toString().equalsIgnoreCase(name)) {
                    value = headers.get(key);
                    break;
                }
            }
        }
        return value == null ? null : value.toString();
    }

    /**
     * Reads the license file from a multipart/form-data request body: the content of the part named
     * "license", or else of the first part that carries a file name.
     *
     * @param in the request body
     * @return the uploaded bytes; empty when the body holds no file
     * @throws IOException when the body cannot be read
     */
    public static byte[] retrieveLicense(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        byte[] body = buffer.toByteArray();

        // The first line is the boundary delimiter, "--" followed by the boundary.
        int lineEnd = indexOf(body, CRLF, 0);
        if (lineEnd <= 0) {
            return new byte[0];
        }
        byte[] delimiter = new byte[lineEnd + 2];
        delimiter[0] = '\r';
        delimiter[1] = '\n';
        System.arraycopy(body, 0, delimiter, 2, lineEnd);

        byte[] firstFile = null;
        int pos = lineEnd + 2;
        while (pos < body.length) {
            int headersEnd = indexOf(body, HEADER_END, pos);
            if (headersEnd < 0) {
                break;
            }
            String partHeaders = new String(body, pos, headersEnd - pos, "ISO-8859-1");
            int contentStart = headersEnd + HEADER_END.length;
            int contentEnd = indexOf(body, delimiter, contentStart);
            if (contentEnd < 0) {
                contentEnd = body.length;
            }
            byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);

            if ("license".equals(dispositionParameter(partHeaders, "name"))) {
                return content;
            }
            if (firstFile == null && dispositionParameter(partHeaders, "filename") != null) {
                firstFile = content;
            }

            pos = contentEnd + delimiter.length;
            // "--" after the delimiter closes the body; otherwise a line break starts the next part.
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            pos += CRLF.length;
        }
        return firstFile == null ? new byte[0] : firstFile;
    }

    /**
     * A parameter of a part's Content-Disposition header, for example name in
     * {@code form-data; name="license"; filename="a.lic"}.
     */
    private static String dispositionParameter(String partHeaders, String parameter) {
        for (String line : partHeaders.split("\r\n")) {
            if (!line.toLowerCase(Locale.ENGLISH).startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.substring(line.indexOf(':') + 1).split(";")) {
                item = item.trim();
                int eq = item.indexOf('=');
                if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(parameter)) {
                    String value = item.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
