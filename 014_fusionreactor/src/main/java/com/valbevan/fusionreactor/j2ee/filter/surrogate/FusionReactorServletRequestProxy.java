package com.valbevan.fusionreactor.j2ee.filter.surrogate;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.j2ee.filter.TeedServletInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This class is a wrapper/proxy used to wrap the server request while the server request is
 * in use. On call to <code>finish()</code> this class will lay down a shadow request and will
 * drop the inner request.
 */
public class FusionReactorServletRequestProxy extends HttpServletRequestWrapper {

   private HeaderHandler headerHandler;
   private AttributeHandler attributeHandler;
   private LocaleHandler localeHandler = null;
   private ParameterHandler parameterHandler;
   private ServletInputStream inputStream;
   private OutputStream out;
   private BufferedReader reader;
   private FusionRequest fr;

   private Cookie[] cookieArray;

   private boolean hasFinished = false;
   private boolean deferredSwapEnable = true;


   /**
    * Deferred swapping stays on unless the fr.async.deferredswap.enable system property is set to
    * something other than "true". Headers and locale are captured now so a shadow request can
    * still answer them after the inner request is dropped.
    */
   public FusionReactorServletRequestProxy(HttpServletRequest sr) {
      super(sr);
      deferredSwapEnable = Boolean.parseBoolean(System.getProperty("fr.async.deferredswap.enable", "true"));

      if (super.getCookies() != null) {
         Vector cookies = new Vector();
         cookies.addAll(Arrays.asList(super.getCookies()));
         cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
      }
      this.headerHandler = new HeaderHandler(((HttpServletRequest) getRequest()));
      this.localeHandler = new LocaleHandler(sr);
   }

   public void setFusionRequest(FusionRequest fr) {
      this.fr = fr;
   }

   // -------------------- methods used to finish this session ----------

   /**
    * Lays down a shadow request to the last request
    */
   public void swapToShadow() throws IOException {
      // The shadow is built from the current inner request plus the handlers captured in the
      // constructor.
      setRequest(new ShadowServletRequest(
         (HttpServletRequest) getRequest(),
         this.headerHandler,
         this.localeHandler,
         fr
      ));
      // On the deferred swap of an async request this ends the body that finish left open.
      hasFinished = true;
      if (this.inputStream instanceof TeedServletInputStream) {
         ((TeedServletInputStream) this.inputStream).close();
      }
   }

   public void finish() throws IOException {
      // A teed stream is closed so the serialized body is complete. The stream field is cleared
      // even if closing fails. An async request keeps both, for the async handler, until the
      // deferred swap.
      boolean deferred = isAsyncBegun() && deferredSwapEnable;
      try {
         if (!deferred && this.inputStream instanceof TeedServletInputStream) {
            ((TeedServletInputStream) this.inputStream).close();
         }
      } finally {
         if (!deferred) {
            this.inputStream = null;
         }
      }

      // If async processing has started and deferred swapping is on, the live request is kept and
      // only tagged with the transaction id. Otherwise it is replaced by a shadow now.
      if (deferred) {
         getRequest().setAttribute("__transit_txn_id", String.valueOf(fr.getTransactionId()));
      } else {
         swapToShadow();
      }
      // From here on, getInputStream() and getReader() throw IOException, except on the async
      // path, where the async handler may still read the body.
      hasFinished = !deferred;
   }


   // ---------------- overridden methods for methods that are inputStream sensitive --------------

   public ServletInputStream getInputStream() throws IOException {

      if (hasFinished) {
         throw new IOException("Can't call getInputStream() on a finished request.");
      }
      // Built once and cached, so later calls return the same stream, including any tee.
      if (inputStream == null) {
         ITransit transit = null;
         if ((transit = AgentImplementationHook.getTransit()) != null) {
            ServletInputStream superStream = super.getInputStream();
            InputStream sis = transit.getInterposedInputStream(
               superStream,
               this.getContentType());

            // The transit layer may hand back the container stream unchanged, in which case it is
            // used directly. Otherwise its stream is adapted, reading one byte at a time.
            if ( sis == superStream) {
               inputStream = superStream;
            } else {
               inputStream = new ServletInputStream() {

                  public boolean isFinished() {
                     return false;
                  }

                  @Override
                  public boolean isReady() {
                     return false;
                  }

                  @Override
                  public void setReadListener(ReadListener readListener) {

                  }

                  @Override
                  public int read() throws IOException {
                     return sis.read();

                  }
               };
            }
         } else {
            inputStream = super.getInputStream();
         }

         // With serializer mode 1 or higher, every byte read is also copied to the request body
         // output for the transaction record.
         if (fr.getConfiguration().getSerializerMode() >= 1) {
            // if we have a tee..
            out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(
               this,
               fr.getRequestId(),
               fr.getConfiguration().getWriteProbePath(),
               fr
            );
            inputStream = new TeedServletInputStream(inputStream, out);
         }
      }
      return inputStream;
   }


   public BufferedReader getReader() throws IOException {
      if (hasFinished) {
         throw new IOException("Can't call getReader() on a finished request");
      }
      // The reader is cached, and it cannot be created once the raw stream has been handed out.
      if (reader != null) {
         return reader;
      }
      if (inputStream != null) {
         throw new IllegalStateException("getInputStream() has already been called for this response");
      }

      String charEnc = ((HttpServletRequest) getRequest()).getCharacterEncoding();
      // Without a request encoding, the reader uses the platform default charset.
      if (charEnc != null) {
         reader = new BufferedReader(new InputStreamReader(getInputStream(), charEnc));
      } else {
         reader = new BufferedReader(new InputStreamReader(getInputStream()));
      }
      return reader;
   }

   // Unwraps the request held by the wrapped request, looked up by reflection.
   private ServletRequest _getFusionReactorWrappedRequest() {
      ServletRequest sr = super.getRequest();
      if (sr != null) {
         try {
            Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedRequest", (Class[]) null);
            m.setAccessible(Boolean.TRUE);
            sr = (ServletRequest) m.invoke(sr, (Object[]) null);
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

   boolean isAsyncBegun() {
      try {
         // Looked up by reflection, so a request without isAsyncStarted counts as not async. Any
         // other failure does too.
         Method m = getRequest().getClass().getMethod("isAsyncStarted", (Class[]) null);
         Boolean ret = (Boolean) m.invoke(getRequest());
         return ret.equals(Boolean.TRUE);
      } catch (Throwable ilae) {
         return false;
      }
   }

}
