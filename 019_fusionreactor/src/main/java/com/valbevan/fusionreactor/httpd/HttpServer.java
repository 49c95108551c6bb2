package com.valbevan.fusionreactor.httpd;

import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.nanohttpd.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Embedded web server whose handlers answer with {@link Response}. It listens from construction;
 * the listening, request parsing and sending are those of {@link NanoHTTPD}.
 */
public abstract class HttpServer
{
  private final NanoHTTPD server;

  /**
   * Starts the server.
   *
   * @param port the TCP port to listen on
   * @param host the address of the interface to listen on; null or empty for all interfaces
   * @throws IOException when the port cannot be bound
   */
  public HttpServer(int port, String host)
    throws IOException
  {
    server = new NanoHTTPD(port, host)
    {
      public com.valbevan.fusionreactor.nanohttpd.Response serve(String uri, String method, Properties header,
        Properties parms, OutputStream os, InetAddress remoteAddress)
      {
        Response r = HttpServer.this.serve(uri, method, header, parms, os, remoteAddress);
        if (r == null)
        {
          return null;
        }
        com.valbevan.fusionreactor.nanohttpd.Response sent = new com.valbevan.fusionreactor.nanohttpd.Response();
        sent.status = r.status;
        sent.mimeType = r.mimeType;
        sent.data = r.body;
        sent.header.putAll(r.headers);
        // a handler that kept the connection has written the reply itself
        sent.served = r.keepAlive;
        return sent;
      }
    };
  }

  /**
   * Answers one request; see {@link NanoHTTPD#serve}.
   */
  public abstract Response serve(String uri, String method, Properties header, Properties parms, OutputStream os,
    InetAddress clientIp);

  /**
   * Serves a file below a folder; see {@link HTTP#serveFile(String, java.util.Map, File, boolean, String)}.
   */
  public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing, String uriPrefix)
  {
    com.valbevan.fusionreactor.http.Response file = HTTP.serveFile(uri, header, homeDir, allowDirectoryListing, uriPrefix);
    Response r = new Response(file.status, file.mimeType, file.data);
    r.headers.putAll(file.header);
    return r;
  }

  /**
   * Reads the uploaded file (the license) from a multipart/form-data request body.
   */
  public static byte[] readUploadedFile(BufferedInputStream in)
    throws IOException
  {
    return HTTP.retrieveLicense(in);
  }
}
