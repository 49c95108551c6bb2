package com.valbevan.fusionreactor.httpd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Mutable holder for one HTTP reply: status text, MIME type, body stream and extra headers, with
 * keep-alive and gzip flags that start false.
 */
public class Response
{
  public String status;
  public String mimeType;
  public InputStream body;
  public Properties headers = new Properties();

  public boolean keepAlive = false;
  public boolean gzipped = false;

  public Response()
  {
    this.status = "200 OK";
  }

  public Response(String status, String mimeType, InputStream data)
  {
    this.status = status;
    this.mimeType = mimeType;
    this.body = data;
  }

  /**
   * A null string becomes an empty body; text is encoded in the platform default charset.
   */
  public Response(String status, String mimeType, String data)
  {
    this.status = status;
    this.mimeType = mimeType;
    if (data == null) {
      data = "";
    }
    this.body = new ByteArrayInputStream(data.getBytes());
  }

  /**
   * Properties.put replaces an earlier value under the same name.
   */
  public void addHeader(String name, String value)
  {
    this.headers.put(name, value);
  }
}
