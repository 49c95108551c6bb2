/*
 * Routes each HTTP request by its path and returns a Response for the server to send. A path
 * containing favicon.ico gets an empty 404, and a bare root is redirected to the configured base
 * path. A path naming the fserve command is served as a file from the configured HTML directory,
 * and any other command under the base path goes to a fresh UniversalCommandProcessor. A path
 * outside the base path gets a page that refreshes to the main page. Replies from the two command
 * branches that are not marked keep-alive carry a Connection: close header.
 */
package com.valbevan.fusionreactor.httpd;

import com.valbevan.fusionreactor.core.Configuration;
import com.valbevan.fusionreactor.core.fileserver.UniversalCommandProcessor;
import com.valbevan.fusionreactor.html.HtmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestHandler extends HttpServer
{
  private UniversalCommandProcessor fileServer = new UniversalCommandProcessor();

  public RequestHandler(int port, String host)
    throws IOException
  {
    super(port, host);
  }

  public Response serve(String uri, String method, Properties header, Properties parms, OutputStream os, InetAddress clientIp)
  {
    Response r = emptyResponse();

    if (uri.lastIndexOf("favicon.ico") != -1)
    {
      r.status = "404 Not Found";
      r.mimeType = "text/html";
      r.body = new ByteArrayInputStream("".getBytes());
    }
    else if (uri.split("/").length <= 1)
    {
      logInfo("[Internal] No FR command specified; request abandoned.");
      r.status = "301 Moved Permanently";
      r.mimeType = "text/html";
      r.body = new ByteArrayInputStream("Redirecting, please wait.".getBytes());
      r.addHeader("Location", Configuration.settings.getProperty("j2ee.path", "/"));
    }
    else
    {
      // With the default base path "/", "/fserve/img/a.png" gives "fserve" in group 1 and
      // "/img/a.png" in group 2; both groups may be empty, so any path starting with the base path
      // matches.
      Pattern p = Pattern.compile("^" + Configuration.settings.getProperty("j2ee.path", "/") + "([A-Za-z.]*)(.*)");
      Matcher m = p.matcher(uri);

      if (m.find())
      {
        m.group(1);
        String args = m.group(2);
        String fserve = "fserve" + Configuration.settings.getProperty("j2ee.command_suffix", "");

        // Case is ignored and the configured suffix is appended, so with suffix ".do" the command
        // must be "fserve.do" in any letter case.
        if (m.group(1).equalsIgnoreCase(fserve))
        {
          String referer = HtmlUtil.buildAppUrl("fserve");

          r = serveFile(args, header, new File(Configuration.settings.getValue("html_path")), true, referer);
        }
        else
        {
          r = new UniversalCommandProcessor().process(uri, method, header, parms, os, clientIp);
        }

        // keepAlive defaults to false in Response, so unless the handler set it the connection
        // closes after this reply.
        if (!r.keepAlive) {
          r.addHeader("Connection", "close");
        }
      }
      else
      {
        // Reached only when the path does not begin with the base path; a zero-second refresh
        // sends the browser straight to the main page.
        String html = "<meta http-equiv=\"refresh\" content=\"0;url=" + HtmlUtil.buildHtmlUrl("main") + "\">";

        r.status = "200 OK";
        r.mimeType = "text/html";
        r.body = new ByteArrayInputStream(html.getBytes());
      }
    }

    return r;
  }

  private static void logInfo(String message)
  {
    Configuration.log("httpd: " + message);
  }

  public static Response emptyResponse()
  {
    return new Response();
  }
}
