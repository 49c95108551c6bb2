/*
 * Response wrapper that can route the body through an output stream supplied by the transit agent
 * hook. The first getOutputStream call builds that stream and caches it until finish clears the
 * cache, so calls in between return the same object. A separate path, enabled by the
 * fr.jira.gzip.enabled system property, remembers the response that was wrapped before the
 * container's ApplicationHttpResponse is set in. It then copies a gzip Content-Encoding header
 * onto that earlier response as well.
 */
package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorServletResponseInterposer extends FusionReactorServletReponseProxy {

   private ServletOutputStream sos = null;
   private HttpServletResponse response;
   /**
    * Boolean.getBoolean is true only when the system property equals "true", ignoring case. It is
    * read once, when the class loads.
    */
   private static final boolean JIRA_GZIP_INTERCEPTOR = Boolean.getBoolean("fr.jira.gzip.enabled");

   public FusionReactorServletResponseInterposer(HttpServletResponse response) {
      super(response);
   }


   @Override
   public ServletOutputStream getOutputStream() throws IOException {
      if (sos == null) {
         final ServletOutputStream superStream = super.getOutputStream();
         ITransit transit;
         // Without a transit the container stream is returned as is. With one, writes, flush and
         // close go to the interposed stream, while readiness and write listeners stay on the
         // container stream.
         if ((transit = AgentImplementationHook.getTransit()) != null) {
            final OutputStream os = transit.getInterposedOutputStream(superStream, getContentType());
            sos = new ServletOutputStream() {
               public boolean isReady() {
                  return superStream.isReady();
               }

               @Override
               public void setWriteListener(WriteListener writeListener) {
                  superStream.setWriteListener(writeListener);

               }

               @Override
               public void write(int b) throws IOException {
                  os.write(b);
               }

               @Override
               public void write(byte[] b) throws IOException {
                  os.write(b);
               }

               @Override
               public void write(byte[] b, int off, int len) throws IOException {
                  os.write(b, off, len);
               }

               @Override
               public void flush() throws IOException {
                  os.flush();
               }

               @Override
               public void close() throws IOException {
                  os.close();
               }
            };

         } else {
            sos = superStream;
         }
      }
      return sos;
   }

   // Unwraps the response held by the wrapped response, looked up by reflection.
   private ServletResponse _getFusionReactorWrappedResponse() {
      // Calls a method of the same name on the wrapped response by reflection. If that class
      // declares none, the wrapped response itself is returned. If the call fails, the stack trace
      // is printed and the wrapped response is returned unchanged.
      ServletResponse sr = super.getResponse();
      if (sr != null) {
         try {
            Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", (Class[]) null);
            m.setAccessible(Boolean.TRUE);
            sr = (ServletResponse) m.invoke(sr, (Object[]) null);
         } catch (NoSuchMethodException nsme) {
            return sr;
         } catch (InvocationTargetException ite) {
            ite.printStackTrace();
         } catch (IllegalAccessException iae) {
            iae.printStackTrace();
         }
      }
      return sr;
   }

   @Override
   public void setResponse(ServletResponse response) {
      // The class is matched by exact name, so subclasses do not trigger this. The captured
      // response stays set for later calls until another match replaces it.
      if (JIRA_GZIP_INTERCEPTOR && response.getClass().getName().equals("org.apache.catalina.core.ApplicationHttpResponse")) {
         // keep the previous response so a gzip Content-Encoding header can also be set on it
         ServletResponse servletRespsonse = super.getResponse();
         if (servletRespsonse instanceof HttpServletResponse) {
            this.response = (HttpServletResponse) servletRespsonse;
         }
      }
      super.setResponse(response);
   }

   @Override
   public void setHeader(String name, String value) {
      // Name and value are both compared ignoring case. The header is still set on the current
      // response as well.
      if (this.response != null && name.equalsIgnoreCase("content-encoding") && value.equalsIgnoreCase("gzip")) {
         this.response.setHeader(name, value);
      }
      super.setHeader(name, value);
   }

   @Override
   public void finish() throws IOException {
      super.finish();
      // Clearing the cache makes the next getOutputStream build a fresh wrapper around whatever
      // super.getOutputStream then returns.
      sos = null;
   }
}
