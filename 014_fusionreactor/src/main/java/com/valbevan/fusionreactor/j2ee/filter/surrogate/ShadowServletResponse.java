/*
 * Stands in for a response after it is finished, answering from values captured at construction.
 * Character encoding, buffer size, committed flag and locale are copied from the live response;
 * cookies, header handler, status and status text are passed in. Anything that would write output,
 * change headers or status, or reset the response throws IllegalStateException. Content type,
 * header lookups and URL encoding return null.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ShadowServletResponse implements HttpServletResponse {

   private final String characterEncoding;
   private final int bufferSize;
   private final boolean isCommitted;
   private final Locale locale;
   private final Cookie[] cookies;
   private final HeaderHandler headerHandler;
   private final int status;
   private final String statusString;


   /**
    * The single message used by every IllegalStateException this class throws.
    */
   private static final String ISE = "This method is not valid on a closed response.";

   public ShadowServletResponse(HttpServletResponse responseToCopy, Cookie[] cookies, HeaderHandler headerHandler, int status, String statusString) {
      this.cookies = cookies;
      this.headerHandler = headerHandler;
      this.status = status;
      this.statusString = statusString;

      // new String needs a non-null encoding, so the response being copied must report one, or
      // construction fails with a NullPointerException.
      this.characterEncoding = new String(responseToCopy.getCharacterEncoding());
      this.bufferSize = responseToCopy.getBufferSize();
      // The committed flag is a snapshot and does not change if the live response is committed
      // later.
      this.isCommitted = responseToCopy.isCommitted();
      this.locale = responseToCopy.getLocale();

   }

   public String getCharacterEncoding() {
      return characterEncoding;
   }

   public String getContentType() {
      // not implemented
      return null;
   }

   public ServletOutputStream getOutputStream() throws IOException {
      throw new IllegalStateException(ISE);
   }

   public PrintWriter getWriter() throws IOException {
      throw new IllegalStateException(ISE);
   }

   /**
    * Ignored without error, unlike setContentType and setLocale, which throw.
    */
   public void setCharacterEncoding(String charset) {
      // no-op
   }

   public int getBufferSize() {
      return bufferSize;
   }

   public void flushBuffer() throws IOException {
      throw new IllegalStateException(ISE);
   }

   public boolean isCommitted() {
      return isCommitted;
   }

   public void reset() {
      throw new IllegalStateException(ISE);
   }

   public Locale getLocale() {
      return locale;
   }

   public void resetBuffer() {
      throw new IllegalStateException(ISE);
   }

   /**
    * setContentLength throws, whereas setContentLengthLong below does nothing.
    */
   public void setContentLength(int len) {
      throw new IllegalStateException(ISE);
   }
   public void setContentLengthLong(long len) {
      // not implemented
   }

   public void setContentType(String type) {
      throw new IllegalStateException(ISE);
   }

   public void setBufferSize(int size) {
      throw new IllegalStateException(ISE);
   }

   public void setLocale(Locale loc) {
      throw new IllegalStateException(ISE);
   }

   public void addCookie(Cookie cookie) {
      throw new IllegalStateException(ISE);
   }

   public boolean containsHeader(String name) {
      // The only header query that gives an answer; it is delegated to the handler passed to the
      // constructor.
      return headerHandler.contains(name);
   }

   /**
    * All four URL encoders return null, not the input URL, so callers get no usable URL back.
    */
   public String encodeURL(String url) {
      return null;
   }

   public String encodeRedirectURL(String url) {
      return null;
   }

   public String encodeUrl(String url) {
      return null;
   }

   public String encodeRedirectUrl(String url) {
      return null;
   }

   public void sendError(int sc, String msg) throws IOException {
      throw new IllegalStateException(ISE);
   }

   public void sendError(int sc) throws IOException {
      throw new IllegalStateException(ISE);
   }

   public void sendRedirect(String location) throws IOException {
      throw new IllegalStateException(ISE);
   }

   public void setDateHeader(String name, long date) {
      throw new IllegalStateException(ISE);
   }

   public void addDateHeader(String name, long date) {
      throw new IllegalStateException(ISE);
   }

   public void setHeader(String name, String value) {
      throw new IllegalStateException(ISE);
   }

   public void addHeader(String name, String value) {
      throw new IllegalStateException(ISE);
   }

   public void setIntHeader(String name, int value) {
      throw new IllegalStateException(ISE);
   }

   public void addIntHeader(String name, int value) {
      throw new IllegalStateException(ISE);
   }

   public void setStatus(int sc) {
      throw new IllegalStateException(ISE);
   }

   public void setStatus(int sc, String sm) {
      throw new IllegalStateException(ISE);
   }

   public int getStatus() {
      return 0;
   }

   /**
    * Header values and names are not available here even though containsHeader can answer. Each of
    * these three methods returns null rather than an empty collection.
    */
   public String getHeader(String name) {
      // not implemented
      return null;
   }

   public Collection<String> getHeaders(String name) {
      // not implemented
      return null;
   }

   public Collection<String> getHeaderNames() {
      // not implemented
      return null;
   }
}
