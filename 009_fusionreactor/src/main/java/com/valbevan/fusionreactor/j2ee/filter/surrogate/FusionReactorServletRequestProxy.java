/*
 * Wraps an HTTP request, snapshotting cookies, headers and locales at construction, and lazily
 * builds the body stream. That stream is interposed by the transit hook when one is registered and
 * teed into a body recording when serializer mode is 1 or more. finish closes the tee and swaps
 * the wrapped request for a ShadowServletRequest. For an async-started request with deferred
 * swapping enabled, it instead stores the transaction id as a request attribute and leaves the
 * stream open until swapToShadow runs. setFusionRequest must come first, since these paths read
 * it.
 */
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

public class FusionReactorServletRequestProxy extends HttpServletRequestWrapper {
    private HeaderHandler headerHandler;
    private AttributeHandler attributeHandler;
    private LocaleHandler localeHandler = null;
    private ParameterHandler parameterHandler;

    private ServletInputStream inputStream;
    /**
     * Recording stream handed to the TeedServletInputStream.
     */
    private OutputStream out;

    private BufferedReader reader;

    private FusionRequest fr;

    /**
     * A separate array copy, or null when the request had no cookies.
     */
    private Cookie[] cookieArray;

    /**
     * Once true, getInputStream and getReader throw IOException.
     */
    private boolean hasFinished = false;

    /**
     * Defaults to true and is then overwritten from fr.async.deferredswap.enable in the
     * constructor.
     */
    private boolean deferredSwapEnable = true;

    public FusionReactorServletRequestProxy(HttpServletRequest sr) {
        super(sr);

        deferredSwapEnable = Boolean.parseBoolean(System.getProperty("fr.async.deferredswap.enable", "true"));

        // take a copy of the cookies now
        if (super.getCookies() != null) {
            // Copying through a Vector gives an array of our own, so later changes to the
            // container's array do not reach it.
            Vector cookies = new Vector();
            cookies.addAll(Arrays.asList(super.getCookies()));
            cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
        }

        // Immediately capture all headers.
        headerHandler = new HeaderHandler((HttpServletRequest) getRequest());
        localeHandler = new LocaleHandler(sr);
    }

    public void setFusionRequest(FusionRequest fr) {
        this.fr = fr;
    }

    public void swapToShadow() throws IOException {
        setRequest(new ShadowServletRequest((HttpServletRequest) getRequest(), headerHandler, localeHandler, fr));
        // On the deferred swap of an async request this ends the body that finish left open.
        hasFinished = true;
        // hasFinished is set before the close, so the request counts as finished even if closing
        // throws.
        if (this.inputStream instanceof TeedServletInputStream) {
            ((TeedServletInputStream) this.inputStream).close();
        }
    }

    /**
     * Closing the teed stream ends the body recording; the stream is cleared even if close throws.
     * An async request keeps both, for the async handler, until the deferred swap.
     */
    public void finish() throws IOException {
        // Evaluated once at the start, so the close, the swap and hasFinished all follow the same
        // decision.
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

        // while an async request is running, defer the shadow swap and record the transaction id instead
        if (deferred) {
            // fr must be set here, since the transaction id is read from it; the attribute holds
            // its String.valueOf text.
            getRequest().setAttribute("__transit_txn_id", String.valueOf(fr.getTransactionId()));
        } else {
            swapToShadow();
        }

        // After this, getInputStream and getReader throw IOException, except while an async
        // request is running.
        hasFinished = !deferred;
    }


    // Servlet Request Methods

    public ServletInputStream getInputStream() throws IOException {
        if (hasFinished) {
            throw new IOException("Can't call getInputStream() on a finished request.");
        }

        // Built once; the teed wrapper, if any, wraps the interposed stream, so the recording gets
        // bytes after interposition.
        if (this.inputStream == null) {

            ITransit transit;
            if ((transit = AgentImplementationHook.getTransit()) != null) {
                InputStream sis = transit.getInterposedInputStream(super.getInputStream(), getContentType());

                // Only read() is overridden, so every bulk read is served one byte at a time
                // through the transit stream.
                this.inputStream = new ServletInputStream() {
                    public int read() throws IOException {
                        return sis.read();
                    }
                };
            } else {
                this.inputStream = super.getInputStream();
            }

            // if we are recording the input stream
            if (fr.getConfiguration().getSerializerMode() >= 1) {
                out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(this, fr.getRequestId(), fr.getConfiguration().getWriteProbePath(), fr);
                this.inputStream = new TeedServletInputStream(this.inputStream, this.out);
            }
        }
        return this.inputStream;
    }

    /**
     * getReader itself calls getInputStream, so a second getReader returns the cached reader
     * before the stream check. Only a caller that fetched the stream directly first gets
     * IllegalStateException.
     */
    public BufferedReader getReader() throws IOException {
        if (hasFinished) {
            throw new IOException("Can't call getReader() on a finished request");
        }

        if (reader != null) {
            return reader;
        } else {
            if (this.inputStream != null) {
                throw new IllegalStateException("getInputStream() has already been called for this response");
            }

            String charEnc = ((HttpServletRequest) this.getRequest()).getCharacterEncoding();
            // without a character encoding the platform default is used
            if (charEnc != null) {
                this.reader = new BufferedReader(new InputStreamReader(getInputStream(), charEnc));
            } else {
                this.reader = new BufferedReader(new InputStreamReader(getInputStream()));
            }
        }
        return this.reader;
    }

    /**
     * Unwinds the request returning the org wrapped request.
     */
    private ServletRequest _getFusionReactorWrappedRequest() {
        ServletRequest sr = super.getRequest();
        if (sr != null) {
            try {
                // getDeclaredMethod checks only the exact class, so an inherited method is not
                // found and the wrapped request is returned as is.
                Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedRequest", (Class[]) null);
                m.setAccessible(true);
                sr = (ServletRequest) m.invoke(sr, (Object[]) null);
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
     * Reflection keeps this working against servlet APIs without isAsyncStarted. Any failure,
     * including a missing method or a null result, yields false, so finish swaps immediately.
     */
    boolean isAsyncBegun() {
        try {
            Method m = getRequest().getClass().getMethod("isAsyncStarted", (Class[]) null);
            Boolean ret = (Boolean) m.invoke(getRequest(), new Object[0]);
            return ret.equals(Boolean.TRUE);
        } catch (Throwable t) {
            return false;
        }
    }
}
