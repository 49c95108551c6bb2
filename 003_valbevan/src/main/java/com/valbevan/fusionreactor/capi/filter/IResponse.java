/*
 * Response side of a request handler: a body goes out through getWriter, getOutputStream or pump,
 * alongside status, header, content-type and error settings.
 */
package com.valbevan.fusionreactor.capi.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public interface IResponse {

    Writer getWriter() throws IOException;

    OutputStream getOutputStream() throws IOException;

    void pump(InputStream input) throws IOException;

    void sendError(int status, String error) throws IOException;

    void setHeader(String key, String value);

    void setContent(String contentType);

    void setStatus(int status);

}
