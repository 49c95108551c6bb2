/*
 * Turns a Response into a redirect to url: a Location header, a 301 status and a closed
 * connection.
 */
package com.valbevan.fusionreactor.dashboard;

import java.io.ByteArrayInputStream;

import com.valbevan.fusionreactor.httpd.Response;

/**
 * Fills in a response that redirects the browser to another URL.
 */
public abstract class RedirectResponse {

   public static void sendRedirect(AdminPageDispatcher dispatcher, String url, Response response) {
      response.addHeader("Location", url);
      response.addHeader("Connection", "close");
      response.status = "301 Moved Permanently";
      // The zero-delay meta refresh sends clients that display the body to the same URL.
      String html = "<meta http-equiv=\"refresh\" content=\"0;url=" + url + "\">";
      response.body = new ByteArrayInputStream(html.getBytes());
      response.gzipped = true;
   }
}
