package com.valbevan.fusionreactor.plugin.toolkit.http;

import com.valbevan.fusionreactor.capi.http.IHttpResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The {@link IHttpResponse} of the {@link HttpFetcherService}: the status and headers of a response whose body has
 * already been read and whose connection has been given back, so closing it releases nothing more.
 */
class HttpFetcherResponse implements IHttpResponse {

    private final int statusCode;
    private final String statusLine;
    private final Header[] headers;

    HttpFetcherResponse(HttpResponse response) {
        this.statusCode = response.getStatusLine().getStatusCode();
        this.statusLine = response.getStatusLine().toString();
        this.headers = response.getAllHeaders();
    }

    public int statusCode() {
        return statusCode;
    }

    public String statusLine() {
        return statusLine;
    }

    public List<String> header(String name) {
        List<String> values = new ArrayList<String>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                values.add(header.getValue());
            }
        }
        return Collections.unmodifiableList(values);
    }

    public String getFirstHeader(String name) {
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Nothing to release: the connection was given back when the response was read.
     */
    public void close() {
    }

    /**
     * @return the status line, e.g. "HTTP/1.1 200 OK"
     */
    public String toString() {
        return statusLine;
    }
}
