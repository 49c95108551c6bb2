package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Input stream which checks the "soft kill" flag and throws and exception if it is true.
 */
public class SoftKillRequestStream extends ServletInputStream {

   private final FusionRequest fusionRequest;
   private final HttpServletRequest request;
   private ServletInputStream inStream;

   public SoftKillRequestStream(HttpServletRequest request, FusionRequest fusionRequest) throws IOException {
      this.fusionRequest = fusionRequest;
      // The container's stream is obtained on first read, not when this wrapper is built.
      this.request = request;
   }

   private ServletInputStream stream() throws IOException {
      if (inStream == null) {
         inStream = request.getInputStream();
      }
      return inStream;
   }

   /* (non-Javadoc)
    * @see java.io.InputStream#read()
    */
   public int read() throws IOException, FusionReactorSoftKillError {
      if (fusionRequest.getSoftKillActive()) {
         fusionRequest.setSoftKillExceptionTriggered(true);
         throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Request]");
      }
      return stream().read();
   }

   /* (non-Javadoc)
    * @see javax.servlet.ServletInputStream#close()
    */
   public void close() throws IOException {
      if (inStream != null) {
         inStream.close();
      }
   }

   public boolean isFinished() {
      return false;
   }

   public boolean isReady() {
      return false;
   }

   public void setReadListener(ReadListener readListener) {

   }

}
