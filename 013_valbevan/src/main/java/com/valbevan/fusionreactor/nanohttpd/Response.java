package com.valbevan.fusionreactor.nanohttpd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * The reply to one request of the embedded web server: a status line such as "200 OK", a MIME type,
 * extra headers and a body stream. Commands fill in the public fields; the server sends them.
 *
 * @see NanoHTTPD
 */
public class Response {

    /**
     * The status code and reason phrase, for example "404 Not Found".
     */
    public String status;

    /**
     * The Content-Type sent with the body, for example "text/html;charset=UTF-8". No Content-Type is
     * sent when this is null.
     */
    public String mimeType;

    /**
     * The body. A null body sends the headers only.
     */
    public InputStream data;

    /**
     * Extra headers, sent as given after the Content-Type and Date headers.
     */
    public Properties header = new Properties();

    /**
     * Set when the handler has already written the whole reply to the client's stream itself; the
     * server then sends nothing more.
     */
    public boolean served = false;

    /**
     * Set by a command that has filled in status, MIME type and body itself, so the command
     * processor leaves them as they are.
     */
    public boolean isSetUpAlready = false;

    /**
     * An empty "200 OK" reply with no MIME type and no body.
     */
    public Response() {
        this.status = NanoHTTPD.HTTP_OK;
    }

    /**
     * A reply with a text body, sent as UTF-8.
     *
     * @param status   the status line, for example "200 OK"
     * @param mimeType the Content-Type
     * @param txt      the body; null sends an empty body
     */
    public Response(String status, String mimeType, String txt) {
        this.status = status;
        this.mimeType = mimeType;
        try {
            this.data = new ByteArrayInputStream((txt == null ? "" : txt).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException uee) {
            // every JVM supports UTF-8
            throw new IllegalStateException(uee);
        }
    }

    /**
     * Adds a header to the reply, replacing one of the same name.
     */
    public void addHeader(String name, String value) {
        header.put(name, value);
    }
}
