/*
 * Wraps an HTTP response so that, while a FusionRequest is attached, all body output goes through
 * one lazily created SoftKillResponseStream. getWriter builds on this class's own getOutputStream,
 * so writer output takes the same path. The constructor may resize the buffer from the running
 * configuration. finish() drops the request and cached streams, so later calls fall through to the
 * wrapped response's stream.
 */
package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.j2ee.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/*
 * A Response wrapper which routes output through a SoftKillResponseStream
 * 
 */
public class SoftKillResponseWrapper extends HttpServletResponseWrapper {

  private SoftKillResponseStream outStream = null;
  private PrintWriter writer = null;

  private FusionRequest fr;

  public SoftKillResponseWrapper(HttpServletResponse response, FusionRequest _fr) {
    super(response);
    this.fr = _fr;

    FRAPI instance = FRAPI.getInstance();
    // With no FRAPI instance, the buffer size is left at the container default.
    if (instance == null) {
      return;
    }
    ConfigurationSurrogate runningConfiguration = instance.getRunningConfiguration();
    // Any failure while reading the configuration or resizing the buffer is swallowed, so
    // construction never fails over buffering; setBufferSize throws IllegalStateException once
    // content has been written.
    try {
      if (runningConfiguration.getBooleanValue("crashprotection.buffering.active", false)) {
        super.setBufferSize(runningConfiguration.getIntValue("crashprotection.buffering.buffersize", ConfigurationDefaults.CP_BUFFERING_BUFFERSIZE));
      }
    } catch (Exception e) {}
  }

  @Override
  public void flushBuffer() throws java.io.IOException {
    // Flush the cached writer and the soft-kill stream first so their pending bytes reach the
    // wrapped response before the container flushes.
    if (writer != null) {
      writer.flush();
    }
    if (outStream != null) {
      outStream.flush();
    }
    super.flushBuffer();
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    if (fr == null) {
      // no request to track, so use the wrapped response's stream directly
      return super.getOutputStream();
    } else {
      // Created once and reused, so repeated callers and the writer share a single stream.
      if (outStream == null) {
        outStream = new SoftKillResponseStream(super.getOutputStream(), fr);
      }

      return outStream;
    }
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    String charEnc;

    // Cached, so every call until finish() returns the same PrintWriter and buffered characters
    // are not split across writers.
    if (writer != null) {
      return (writer);
    }
    charEnc = super.getCharacterEncoding();
    // Without an encoding, PrintWriter falls back to the platform default charset.
    if (charEnc != null) {
      writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), charEnc));
    } else {
      writer = new PrintWriter(getOutputStream());
    }

    return writer;
  }

  @Override
  public void setDateHeader(String name, long date) {
    super.setDateHeader(name, date);
  }

  @Override
  public void setHeader(String name, String value) {
    super.setHeader(name, value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    super.setIntHeader(name, value);
  }

  @Override
  public void addDateHeader(String name, long date) {
    super.addDateHeader(name, date);
  }

  @Override
  public void addHeader(String name, String value) {
    super.addHeader(name, value);
  }

  @Override
  public void addIntHeader(String name, int value) {
    super.addIntHeader(name, value);
  }

  @Override
  public void setContentLength(int length) {
    super.setContentLength(length);
  }

  private ServletResponse _getFusionReactorWrappedResponse() {
    ServletResponse sr = super.getResponse();
    if (sr != null) {
      try {
        Method m;
        // getDeclaredMethod sees only methods declared on the runtime class itself, so a subclass
        // that inherits the method is treated as a non-match and returned unchanged.
        m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
        m.setAccessible(true);
        sr = (ServletResponse) m.invoke(sr, null);
      } catch (NoSuchMethodException ex1) {
        // not the right response
        return sr;
      } catch (InvocationTargetException e) {
        // If the reflective call fails, the trace is printed and the directly wrapped response is
        // returned.
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }

    return sr;
  }

  /**
   * Only clears references and does not flush, so flushBuffer should run first if pending output
   * matters.
   */
  public void finish() {
    this.fr = null;
    this.outStream = null;
    this.writer = null;
  }
}
