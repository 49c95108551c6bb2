package com.valbevan.fusionreactor.toolkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP names the agent serves and reports with: the MIME type of a file extension and the reason
 * phrase of a status code.
 */
public class HTTPConstants
{
   /**
    * The type of content that has no better match.
    */
   public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

   private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

   private static final Map<Integer, String> STATUS_CODES = new HashMap<Integer, String>();

   static
   {
      MIME_TYPES.put("htm", "text/html");
      MIME_TYPES.put("html", "text/html");
      MIME_TYPES.put("xhtml", "application/xhtml+xml");
      MIME_TYPES.put("txt", "text/plain");
      MIME_TYPES.put("log", "text/plain");
      MIME_TYPES.put("asc", "text/plain");
      MIME_TYPES.put("conf", "text/plain");
      MIME_TYPES.put("properties", "text/plain");
      MIME_TYPES.put("csv", "text/csv");
      MIME_TYPES.put("css", "text/css");
      MIME_TYPES.put("js", "text/javascript");
      MIME_TYPES.put("json", "application/json");
      MIME_TYPES.put("map", "application/json");
      MIME_TYPES.put("xml", "text/xml");
      MIME_TYPES.put("xsl", "text/xml");
      MIME_TYPES.put("gif", "image/gif");
      MIME_TYPES.put("jpg", "image/jpeg");
      MIME_TYPES.put("jpeg", "image/jpeg");
      MIME_TYPES.put("png", "image/png");
      MIME_TYPES.put("bmp", "image/bmp");
      MIME_TYPES.put("ico", "image/x-icon");
      MIME_TYPES.put("svg", "image/svg+xml");
      MIME_TYPES.put("woff", "font/woff");
      MIME_TYPES.put("woff2", "font/woff2");
      MIME_TYPES.put("ttf", "font/ttf");
      MIME_TYPES.put("otf", "font/otf");
      MIME_TYPES.put("eot", "application/vnd.ms-fontobject");
      MIME_TYPES.put("swf", "application/x-shockwave-flash");
      MIME_TYPES.put("pdf", "application/pdf");
      MIME_TYPES.put("zip", "application/zip");
      MIME_TYPES.put("gz", "application/gzip");
      MIME_TYPES.put("gzip", "application/gzip");
      MIME_TYPES.put("jar", "application/java-archive");
      MIME_TYPES.put("class", "application/octet-stream");
      MIME_TYPES.put("mp3", "audio/mpeg");
      MIME_TYPES.put("m3u", "audio/mpeg-url");
      MIME_TYPES.put("mp4", "video/mp4");

      STATUS_CODES.put(100, "100 Continue");
      STATUS_CODES.put(101, "101 Switching Protocols");
      STATUS_CODES.put(200, "200 OK");
      STATUS_CODES.put(201, "201 Created");
      STATUS_CODES.put(202, "202 Accepted");
      STATUS_CODES.put(203, "203 Non-Authoritative Information");
      STATUS_CODES.put(204, "204 No Content");
      STATUS_CODES.put(205, "205 Reset Content");
      STATUS_CODES.put(206, "206 Partial Content");
      STATUS_CODES.put(300, "300 Multiple Choices");
      STATUS_CODES.put(301, "301 Moved Permanently");
      STATUS_CODES.put(302, "302 Found");
      STATUS_CODES.put(303, "303 See Other");
      STATUS_CODES.put(304, "304 Not Modified");
      STATUS_CODES.put(305, "305 Use Proxy");
      STATUS_CODES.put(307, "307 Temporary Redirect");
      STATUS_CODES.put(308, "308 Permanent Redirect");
      STATUS_CODES.put(400, "400 Bad Request");
      STATUS_CODES.put(401, "401 Unauthorized");
      STATUS_CODES.put(402, "402 Payment Required");
      STATUS_CODES.put(403, "403 Forbidden");
      STATUS_CODES.put(404, "404 Not Found");
      STATUS_CODES.put(405, "405 Method Not Allowed");
      STATUS_CODES.put(406, "406 Not Acceptable");
      STATUS_CODES.put(407, "407 Proxy Authentication Required");
      STATUS_CODES.put(408, "408 Request Timeout");
      STATUS_CODES.put(409, "409 Conflict");
      STATUS_CODES.put(410, "410 Gone");
      STATUS_CODES.put(411, "411 Length Required");
      STATUS_CODES.put(412, "412 Precondition Failed");
      STATUS_CODES.put(413, "413 Payload Too Large");
      STATUS_CODES.put(414, "414 URI Too Long");
      STATUS_CODES.put(415, "415 Unsupported Media Type");
      STATUS_CODES.put(416, "416 Range Not Satisfiable");
      STATUS_CODES.put(417, "417 Expectation Failed");
      STATUS_CODES.put(429, "429 Too Many Requests");
      STATUS_CODES.put(500, "500 Internal Server Error");
      STATUS_CODES.put(501, "501 Not Implemented");
      STATUS_CODES.put(502, "502 Bad Gateway");
      STATUS_CODES.put(503, "503 Service Unavailable");
      STATUS_CODES.put(504, "504 Gateway Timeout");
      STATUS_CODES.put(505, "505 HTTP Version Not Supported");
   }

   /**
    * The MIME type of a file extension, for example "text/css" for "css" (case is ignored).
    *
    * @param extension the extension without its dot
    * @return the MIME type, or application/octet-stream when the extension is unknown or null
    */
   public static String getMimiType(String extension)
   {
      if (extension == null)
         return MIME_DEFAULT_BINARY;
      String mime = MIME_TYPES.get(extension.toLowerCase(Locale.ENGLISH));
      return mime == null ? MIME_DEFAULT_BINARY : mime;
   }

   /**
    * The status line text of a status code, for example "404 Not Found" for 404.
    *
    * @param code the HTTP status code
    * @return the code followed by its reason phrase, or null for a code not known here
    */
   public static String getStringCode(int code)
   {
      return STATUS_CODES.get(code);
   }
}
