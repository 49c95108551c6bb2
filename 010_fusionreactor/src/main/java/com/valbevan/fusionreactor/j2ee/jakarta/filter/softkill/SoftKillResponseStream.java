package com.valbevan.fusionreactor.j2ee.jakarta.filter.softkill;

import com.valbevan.fusionreactor.j2ee.common.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.j2ee.common.trackedstream.TrackedStream2;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

/**
 * Output stream which checks the "soft kill" flag and throws and exception if it is true.
 */
public class SoftKillResponseStream extends ServletOutputStream {

   private static final int NOT_CLOSED = -1;
   private static final int NO_DATA_YET = -1;

   private OutputStream outputStream;

   private FusionRequest fusionRequest;

   /**
    * Create a new SoftKillResponseStream
    *
    * @param outputStream    the actual stream to be wrapped
    * @param fusionRequest the current user request
    */
   SoftKillResponseStream(ServletOutputStream outputStream, FusionRequest fusionRequest) {

      this.fusionRequest = fusionRequest;
      // With stream metrics on, the target is wrapped in a TrackedStream2 and registered as the
      // request's stream data provider. Setting the LegacyBuffer system property skips this.
      if (fusionRequest.getConfiguration().isStreamMetricsActive() && (System.getProperty("LegacyBuffer") == null)) {
         this.outputStream = new TrackedStream2(outputStream);
         fusionRequest.setStreamDataProvider((TrackedStream2) this.outputStream);
      } else {
         this.outputStream = outputStream;
      }
   }

   public void write(int b) throws IOException {
      // Under soft kill the triggered flag is set first. The bytes are still written unless the
      // request is aborting, and the error is thrown afterwards.
      if (fusionRequest.softKillActive) {
         fusionRequest.setSoftKillExceptionTriggered(true);

         try {
            if (!fusionRequest.isAborting()) {
               outputStream.write(b);
            }
         } catch (Throwable t) {
            throw t;
         }
         throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
      } else {
         outputStream.write(b);
      }
   }


   public void write(byte b[], int off, int len) throws IOException {
      // Same soft-kill handling as write(int).
      if (fusionRequest.softKillActive) {
         fusionRequest.setSoftKillExceptionTriggered(true);

         try {
            if (!fusionRequest.isAborting()){
               outputStream.write(b, off, len);
            }
         } catch (Throwable t) {
            throw t;
         }
         throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
      } else {
         outputStream.write(b, off, len);
      }
   }

   public void write(byte b[]) throws IOException {
      // Same soft-kill handling as write(int).
      if (fusionRequest.softKillActive) {
         fusionRequest.setSoftKillExceptionTriggered(true);

         try {
            if (!fusionRequest.isAborting()) {
               outputStream.write(b);
            }
         } catch (Throwable t) {
            throw t;
         }
         throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
      } else {
         outputStream.write(b);
      }
   }

   public void close() throws IOException {
      try {
         // The response writer is flushed first so its buffered text reaches the stream before it
         // is closed. Every exception here is swallowed.
         try {
            fusionRequest.getServletResponse().getWriter().flush();
         } finally {
            outputStream.close();
         }
      } catch (Exception ignore) {
      }
   }

   public void flush() throws IOException {
      outputStream.flush();
   }

   /**
    * After finish the stream reference is dropped, so this object must not be written, flushed or
    * closed again.
    */
   public void finish() throws IOException {
      if (outputStream instanceof TrackedStream2) {
         ((TrackedStream2) outputStream).finish();
      }
      outputStream = null;
   }

   public boolean isReady() {
      return false;
   }

   public void setWriteListener(WriteListener writeListener) {
   }
}
