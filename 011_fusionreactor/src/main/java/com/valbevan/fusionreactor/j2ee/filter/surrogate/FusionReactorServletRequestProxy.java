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

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Proxy for HttpServletRequest objects. This class will wrap an existing HttpServletRequest in the
 * filter and provide an extended implementation of methods in the servlet api.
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

    /**
     * Creates a new FusionReactorServletRequestProxy
     *
     * @param request the HTTP servlet request for the current request
     */
    public FusionReactorServletRequestProxy(HttpServletRequest request) {
        super(request);

        // The cookies are copied into this proxy's own array; the array stays null when the
        // request has no cookies.
        if (super.getCookies() != null) {
            //copy all the cookies from the delegate request
            Vector cookies = new Vector();
            cookies.addAll(Arrays.asList(super.getCookies()));
            cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
        }
        this.headerHandler = new HeaderHandler((HttpServletRequest) getRequest());
        localeHandler = new LocaleHandler(request);
    }

    /**
     * Sets the fusion request instance into the proxy.
     *
     * @param fr the fusion request instance for the current request
     */
    public void setFusionRequest(FusionRequest fr) {
        this.fr = fr;
    }

    /**
     * This method will create a new shadow copy of the servlet request in the filter.
     */
    public void finish() throws IOException {
        // The teed stream is closed before the shadow is created so the copy of the body is
        // flushed and ended.
        try {
            if (this.inputStream instanceof TeedServletInputStream)
                ((TeedServletInputStream) this.inputStream).close();
        } finally {
            // Cleared even when close throws, so the proxy never keeps a stream to a released
            // request.
            inputStream = null;
        }
        ShadowServletRequest shadowRequest = new ShadowServletRequest(
                (HttpServletRequest) getRequest(), headerHandler, localeHandler, fr);
        super.setRequest(shadowRequest);
        // Set only after the shadow is installed; if close throws, the request is not marked
        // finished.
        hasFinished = true;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (hasFinished) {
            throw new IOException("Can't call getInputStream() on a finished request.");
        }
        // The stream is built once; later calls return the same (possibly teed) instance.
        if (inputStream == null) {
            ITransit transit = null;
            // When a transit agent is present its interposed stream replaces the container stream;
            // the anonymous wrapper delegates only single-byte read(), so bulk reads go byte by
            // byte through it.
            if ((transit = AgentImplementationHook.getTransit()) != null) {
                final InputStream sourceStream = transit.getInterposedInputStream(super.getInputStream(), getContentType());
                this.inputStream = new ServletInputStream() {
                    @Override
                    public int read() throws IOException {
                        return sourceStream.read();
                    }
                };
            } else {
                this.inputStream = super.getInputStream();
            }

            // Serializer mode 1 or higher tees every byte read into the request body output
            // stream; fr must have been set before the first call or this throws
            // NullPointerException.
            if (fr.getConfiguration().getSerializerMode() >= 1) {
                this.out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(this, fr.getRequestId(), fr.getConfiguration().getWriteProbePath(), fr);
                this.inputStream = new TeedServletInputStream(this.inputStream, this.out);
            }
        }
        return this.inputStream;
    }

    /**
     * Returns the reader for HTTP POST body, if it exists.
     *
     * @return BufferedReader for request
     * @throws IOException if the request has finished or the body cannot be read
     */
    public BufferedReader getReader() throws IOException {
        if (hasFinished) {
            throw new IOException("Can't call getReader() on a finished request");
        }
        // A reader from an earlier call is returned before the check below, because
        // getInputStream() sets inputStream while building it.
        if (reader != null) {
            return (reader);
        }

        // A body already opened as a stream cannot also be read through a reader.
        if (inputStream != null) {
            throw new IllegalStateException
                    ("getInputStream() has already been called for this response");
        }

        // Without a request encoding the reader uses the platform default charset.
        String charEnc = ((HttpServletRequest) getRequest()).getCharacterEncoding();
        if (charEnc != null) {
            reader = new BufferedReader(new InputStreamReader(getInputStream(), charEnc));
        } else {
            reader = new BufferedReader(new InputStreamReader(getInputStream()));
        }
        return reader;
    }

    /**
     * Returns the actual request object this wrapper is decorating.
     *
     * @return the original request object
     */
    @SuppressWarnings("unused")
    private ServletRequest _getFusionReactorWrappedRequest() {
        ServletRequest wrapped = super.getRequest();
        if (wrapped != null) {
            try {
                // Walks nested proxies through their private accessor; a request with no such
                // method is taken as the original.
                Method method = wrapped.getClass().getDeclaredMethod("_getFusionReactorWrappedRequest", null);
                method.setAccessible(true);
                wrapped = (ServletRequest) method.invoke(wrapped, null);
            } catch (NoSuchMethodException e) {
                // not another proxy, so this is the original request
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return (wrapped);
    }
}
