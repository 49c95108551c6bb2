package com.valbevan.fusionreactor.j2ee.jakarta.filter.gzip;

import com.valbevan.fusionreactor.j2ee.common.filter.gzip.GzipFilterBlock;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.FusionReactorResponseWrapper;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.zip.GZIPOutputStream;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Implementation of
 * <code>jakarta.servlet.ServletOutputStream</code> that works with the
 * GzipResponseWrapper implementation.
 *
 */
public class GzipResponseStream extends ServletOutputStream {

   // ----------------------------------------------------------- Constructors


   /**
    * Construct a servlet output stream associated with the specified Response.
    *
    * @param output The underlying output stream to wrap
    * @param resp The Response with which we are associated
    * @param fr The fusion reactor request we are part of
    * @param _wrapper The gzip response wrapper associated with this response stream
    * @throws IOException if an input/output error occurs
    */
   public GzipResponseStream(ServletOutputStream output, HttpServletResponse resp, FusionRequest fr, GzipResponseWrapper _wrapper)
      throws IOException {
      this.uncompressedOutput = output;
      this.resp = resp;
      fusionRequest = fr;
      wrapper = _wrapper;
   }


   // ----------------------------------------------------- Instance Variables
   boolean skipCompressor = false;
   ServletOutputStream uncompressedOutput;
   HttpServletResponse resp;

   /**
    * The underlying gzip output stream to which we should write data.
    */
   private GZIPOutputStream out = null;

   FusionRequest fusionRequest;

   /**
    * The content type.
    */
   String mimeType = null;

   /**
    * The response wrapper associated with us
    */
   GzipResponseWrapper wrapper = null;

   // --------------------------------------------------------- Public Methods

   /**
    * Finish and close this output stream.
    */
   public void close() throws IOException {
      // finish() runs first so the gzip trailer and any Content-Length workaround go out before
      // closing. When compressing, closing the gzip stream also closes the wrapped stream.
      finish();
      if (skipCompressor) {
         uncompressedOutput.close();
      } else if (out != null) {
         out.close();
      }
   }

   private boolean contentLengthWorkaroundSent = false;

   /**
    * Finish the gzip stream (unless compression is skipped or the request was aborted)
    * and close it.
    *
    * @throws IOException if an input/output error occurs.
    */
   public void finish() throws IOException {
      sendContentWorkaround();
      // An aborted request gets no gzip trailer, but the gzip stream is still closed below.
      if (!skipCompressor && !fusionRequest.isAborted()) {
         if (out != null) {
            out.finish();
         }
      }
      if (out != null) {
         out.close();
      }
   }

   private void sendContentWorkaround() {
      // Runs at most once per stream and only when compressing. It overwrites any Content-Length
      // already set with -1, because that value would count uncompressed bytes. A failure to set
      // the header is ignored.
      if (!skipCompressor && wrapper.isGzipContentLengthWorkaroundActive() && !contentLengthWorkaroundSent) {
         contentLengthWorkaroundSent = true;
         try {
            resp.setHeader("Content-Length", "-1");
         } catch (Exception ignore) {
         }
      }
   }

   private boolean dclFlushed = false;
   private String dcl;

   /**
    * Flush any buffered data for this output stream, which also causes the
    * response to be committed.
    *
    * @throws IOException if an input/output error occurs
    */
   public void flush() throws IOException {
      // An aborted request is not flushed, and it does not trigger the compression decision.
      if (fusionRequest.isAborted()) {
         return;
      }

      if (!checkComplete) {
         commonCheck();
      }

      if (skipCompressor) {
         writeDeferredContentLength();
         uncompressedOutput.flush();
      } else {
         // Same lazy creation as in write(byte[], int, int).
         if (out == null) {
            out = new GZIPOutputStream(uncompressedOutput);
            resp.addHeader("Content-Encoding", "gzip");
         }
         sendContentWorkaround();
         uncompressedOutput.flush();
         out.flush();
      }
   }

   private final void writeDeferredContentLength() {
      if (!dclFlushed) {
         // write the deferred Content-Length once, if the wrapper holds one
         try {
            if ((dcl = wrapper.getDeferredContentLength()) != null) {
               resp.addHeader("Content-Length", dcl);
            }
         } catch (Exception ignore) {
            // Marked done even when the lookup or header call fails, so it is never retried on
            // later writes.
            dclFlushed = true;
            return;
         }
         dclFlushed = true;
      }
   }

   /**
    * set once the compression decision has been made by the first write or flush.
    */
   private boolean checkComplete = false;

   private void commonCheck() {
      try {
         if (checkComplete) {
            return;
         }
         // Set before any check so the decision runs only once, even if a later step throws.
         checkComplete = true;

         // ----- first, we check out the mime type

         if (mimeType == null) {
            mimeType = fusionRequest.getContentType();
         }
         if (mimeType != null) {
            // Drops parameters, e.g. "text/html; charset=UTF-8" becomes "text/html".
            mimeType = mimeType.split(";")[0];
         }
         // No content type, or one the wrapper does not class as compressible, always means no
         // compression.
         if (mimeType == null || !FusionReactorResponseWrapper.isCompressible(mimeType)) {
            //don't gzip. turn off options.
            setCompressionOptions(false);
            return;
         }

         // ----- next, we check out the URI and header

         try {
            // Any matching URL filter disables compression, whatever the list meaning or MIME
            // filters say.
            for (GzipFilterBlock gfb : fusionRequest.getConfiguration().getGzipURLFilters()) {
               if (gfb.matchesUrlFilter(
                  fusionRequest.getServletRequest().getRequestURI(),
                  fusionRequest.getQueryString(),
                  fusionRequest.getServletRequest().getHeader("Host")
               )) {
                  //don't gzip. turn off options.
                  setCompressionOptions(false);
                  return;
               }
            }

            // A list meaning of 0 makes the MIME list an allow list, so the default is off. Any
            // other value makes it a deny list, so the default is on.
            if (fusionRequest.getConfiguration().getGzipMeaningOfList() == 0) {
               // don't gzip as default.
               setCompressionOptions(false);
            } else {
               // gzip as default
               setCompressionOptions(true);
            }

            // ---- third, we look at the mime type.
            for (GzipFilterBlock gfb : fusionRequest.getConfiguration().getGzipMimeTypeFilters()) {
               // The first matching MIME filter inverts the default and ends the check.
               if (gfb.matchesMimeFilter(mimeType)) {
                  if (fusionRequest.getConfiguration().getGzipMeaningOfList() == 0) {
                     setCompressionOptions(true);
                  } else {
                     setCompressionOptions(false);
                  }
                  return;
               }
            }
         } catch (ConcurrentModificationException cme) {
            // the GzipFilterBlock list is being modified underneath us.
            setCompressionOptions(false);
            return;
         }

      } catch (Throwable t) {
         // Any other failure while deciding falls back to uncompressed output.
         setCompressionOptions(false);
         checkComplete = true;
      }

   }

   private void setCompressionOptions(boolean useCompression) {
      // Keeps this stream's mode and the request's wasCompressed flag in step.
      skipCompressor = !useCompression;
      fusionRequest.setWasCompressed(useCompression);
   }

   private boolean arrayContains(String list[], String item) {
      for (String entry : list) {
         if (entry.equals(item)) {
            return true;
         }
      }
      return false;
   }

   public boolean isReady() {
      return false;
   }

   public void setWriteListener(WriteListener writeListener) {

   }

   /**
    * Write <code>b.length</code> bytes from the specified byte array to our
    * output stream.
    *
    * @param b The byte array to be written
    * @throws IOException if an input/output error occurs
    */
   public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
   }


   /**
    * Write <code>len</code> bytes from the specified byte array, starting at the
    * specified offset, to our output stream.
    *
    * @param b   The byte array containing the bytes to be written
    * @param off Zero-relative starting offset of the bytes to be written
    * @param len The number of bytes to be written
    * @throws IOException if an input/output error occurs
    */
   public void write(byte b[], int off, int len) throws IOException {
      if (!checkComplete) {
         commonCheck();
      }

      if (skipCompressor) {
         writeDeferredContentLength();
         uncompressedOutput.write(b, off, len);
      } else {
         // Created lazily, so Content-Encoding: gzip is added only once compressed output actually
         // starts. A response that never writes or flushes gets neither.
         if (out == null) {
            out = new GZIPOutputStream(uncompressedOutput);
            resp.addHeader("Content-Encoding", "gzip");
         }
         out.write(b, off, len);
      }
   }

   /**
    * Write the specified byte to our output stream.
    *
    * @param b The byte to be written
    * @throws IOException if an input/output error occurs
    */
   public void write(int b) throws IOException {
      if (!checkComplete) {
         commonCheck();
      }
      if (fusionRequest.isAborted()) {
         return;
      }

      if (skipCompressor) {
         writeDeferredContentLength();
         uncompressedOutput.write(b);
      } else {
         // Same lazy creation as in write(byte[], int, int).
         if (out == null) {
            out = new GZIPOutputStream(uncompressedOutput);
            resp.addHeader("Content-Encoding", "gzip");
         }
         out.write(b);
      }
   }
}
