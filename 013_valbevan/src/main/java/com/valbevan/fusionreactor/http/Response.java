package com.valbevan.fusionreactor.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * A reply to one request routed to the core: the status line such as "200 OK", a MIME type, extra
 * headers and a body stream. {@link HttpServletResponseProxy#pushResponse(Response)} sends it.
 */
public class Response {

    /**
     * The status code and reason phrase, for example "404 Not Found".
     */
    public String status;

    /**
     * The Content-Type of the body; none is set when this is null.
     */
    public String mimeType;

    /**
     * The body; null sends no body.
     */
    public InputStream data;

    /**
     * Extra headers, sent as given.
     */
    public Properties header = new Properties();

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
     * A reply whose body is read from a stream, which is closed once it has been sent.
     */
    public Response(String status, String mimeType, InputStream data) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
    }

    /**
     * Adds a header to the reply, replacing one of the same name.
     */
    public void addHeader(String name, String value) {
        header.put(name, value);
    }

    /**
     * The status, MIME type and headers, for the request log; the body is left out.
     */
    @Override
    public String toString() {
        return "Response[status=" + status + ", mimeType=" + mimeType + ", headers=" + header + "]";
    }
}
