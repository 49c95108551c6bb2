/*
 * Response proxy that routes the body through the transit's interposed OutputStream when
 * AgentImplementationHook has a transit registered, and otherwise returns the container stream
 * unchanged. With the gzip workaround flag on, setResponse keeps the response that an
 * ApplicationHttpResponse replaces. setHeader then also sends a gzip Content-Encoding header to
 * that kept response.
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
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response interposer.  If a transit is available, this simple
 * interposer does nothing but interpose the OutputStream.
 */

public class FusionReactorServletResponseInterposer extends FusionReactorServletReponseProxy {
    private ServletOutputStream sos = null;
    /**
     * Null unless the gzip workaround kept a replaced response in setResponse.
     */
    private HttpServletResponse response;

    /**
     * Boolean.getBoolean reads the system property once at class load; only the text true, in any
     * letter case, turns the workaround on.
     */
    private static final boolean JIRA_GZIP_INTERCEPTOR = Boolean.getBoolean("fr.jira.gzip.enabled");

    public FusionReactorServletResponseInterposer(HttpServletResponse response) {
        super(response);
    }

    /**
     * Built once and reused, so the first call fixes whether the transit is used.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (sos == null) {
            ServletOutputStream superStream = super.getOutputStream();

            ITransit transit;
            if ((transit = AgentImplementationHook.getTransit()) != null) {
                final OutputStream os = transit.getInterposedOutputStream(superStream, getContentType());
                // Each write, flush and close overload delegates to the interposed stream, so
                // array writes keep their offsets and lengths instead of falling back to per-byte
                // writes.
                sos = new ServletOutputStream() {
                    public void write(int b) throws IOException {
                        os.write(b);
                    }

                    public void write(byte[] b) throws IOException {
                        os.write(b);
                    }

                    public void write(byte[] b, int off, int len) throws IOException {
                        os.write(b, off, len);
                    }

                    public void flush() throws IOException {
                        os.flush();
                    }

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

    /**
     * Same one-level reflective unwrap as the parent's private method, which this one does not
     * override since private methods are not inherited.
     */
    private ServletResponse _getFusionReactorWrappedResponse() {
        ServletResponse sr = super.getResponse();
        if (sr != null) {
            try {
                Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", (Class[]) null);
                m.setAccessible(true);
                sr = (ServletResponse) m.invoke(sr, (Object[]) null);
            } catch (NoSuchMethodException nsme) {
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            } catch (IllegalAccessException ie) {
                ie.printStackTrace();
            }
        }
        return sr;

    }


    /**
     * Each replacement by the container's ApplicationHttpResponse class overwrites the kept
     * response with the one then in place; other replacements leave it as it was.
     */
    @Override
    public void setResponse(ServletResponse response) {
        // With the Jira gzip workaround enabled, keep the current response when it is replaced by
        // an ApplicationHttpResponse, so gzip content-encoding headers can still reach it.
        if (JIRA_GZIP_INTERCEPTOR) {
            if (response.getClass().getName().equals("org.apache.catalina.core.ApplicationHttpResponse")) {
                ServletResponse servletRespsonse = super.getResponse();
                if (servletRespsonse instanceof HttpServletResponse)
                    this.response = (HttpServletResponse) servletRespsonse;
            }
        }
        super.setResponse(response);

    }

    /**
     * addHeader is not overridden here, so only setHeader reaches the kept response; the header
     * still goes down the normal chain as well.
     */
    @Override
    public void setHeader(String name, String value) {
        // Forward a gzip content-encoding header to the response kept in setResponse.
        if (response != null && name.equalsIgnoreCase("content-encoding") && value.equalsIgnoreCase("gzip")) {
            response.setHeader(name, value);
        }
        super.setHeader(name, value);
    }
}
