/*
 * Wraps an incoming request so that its body can be copied to an XML serializer while downstream
 * code reads it, and so that the wrapper can later be detached from the original request. Cookies,
 * headers and locales are captured at construction. getInputStream and getReader each create their
 * stream once and then reuse it. finish() closes a teed stream so the copied body is written out,
 * then swaps the wrapped request for a ShadowServletRequest built from the captured headers,
 * locales and attached FusionRequest. After that, both stream methods throw IOException.
 */
package com.valbevan.fusionreactor.filter.surrogate;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.filter.HttpTransactionXmlSerializer;
import com.valbevan.fusionreactor.filter.TeedServletInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class FusionReactorServletRequestProxy extends
        HttpServletRequestWrapper
{
    // Handlers
    private HeaderHandler headerHandler;
    private AttributeHandler attributeHandler;
    private LocaleHandler localeHandler = null;
    private ParameterHandler parameterHandler;

    // Stream handlers
    private ServletInputStream inputStream;
    private OutputStream out;
    private BufferedReader reader;

    // Our stuff
    private FusionRequest fr;

    // ------------------------------------------------------------

    private Cookie cookieArray[];
    /**
     * Set only by finish(). Once it is true, getInputStream and getReader refuse to run.
     */
    private boolean hasFinished = false;

    public FusionReactorServletRequestProxy(HttpServletRequest sr)
    {
        super(sr);

        // When cookies exist, they are copied through a Vector into an array owned by this proxy.
        // The array stays null when the request has none.
        if (super.getCookies() != null)
        {
            Vector cookies = new Vector();
            cookies.addAll(Arrays.asList(super.getCookies()));
            cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
        }

        // Headers are read from the wrapped request now, while it is still the original and before
        // finish swaps it out.
        headerHandler = new HeaderHandler((HttpServletRequest) getRequest());
        localeHandler = new LocaleHandler(sr);
    }

    public void setFusionRequest(FusionRequest fr)
    {
        this.fr = fr;
    }

    public void finish() throws IOException
    {
        try
        {
            if (inputStream instanceof TeedServletInputStream)
            {
                // Need to ensure we dump what we've got into the serializer.
                ((TeedServletInputStream) inputStream).close();
            }
        }
        finally
        {
            // Cleared even if close throws. In that case the exception propagates before the swap,
            // and hasFinished stays false.
            inputStream = null;
        }

        // This must run after the close above, so that the teed body copy is complete before the
        // original request is detached.
        setRequest(new ShadowServletRequest((HttpServletRequest) getRequest(),
                headerHandler, localeHandler, fr));
        hasFinished = true;
    }

    /**
     * Override to ensure we can act as a drop in replacement.
     * 
     * When serialization is enabled the body is teed into the serializer;
     * the same stream is returned on later calls.
     */
    public ServletInputStream getInputStream() throws IOException
    {
        if (hasFinished)
        {
            throw new IOException(
                    "Can't call getInputStream() on a finished request.");
        }

        if (inputStream == null)
        {
            // Mode 1 or higher tees the body into the serializer's stream. The FusionRequest must
            // already be attached, because its request id is read here.
            if (FusionReactor.serializerMode >= 1)
            {
                // We need to serialize the request as well
                out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(
                        this, fr.getRequestId(),
                        FusionReactor.getWriteProbePath(), fr);

                inputStream = new TeedServletInputStream(super
                        .getInputStream(), out);
            }
            else
            {
                inputStream = super.getInputStream();
            }
        }

        return inputStream;
    }

    public BufferedReader getReader() throws IOException
    {
        if (hasFinished)
            throw new IOException("Can't call getReader() on a finished request");

        if (reader != null)
            return (reader);

        // A reader can no longer be made once the stream has been handed out directly. The reader
        // itself is built on getInputStream, so the serializer tee still applies to it.
        if (inputStream != null)
            throw new IllegalStateException(
                    "getInputStream() has already been called for this response");

        String charEnc = ((HttpServletRequest) getRequest())
                .getCharacterEncoding();
        // A null encoding makes InputStreamReader use the platform default charset.
        if (charEnc != null)
        {
            reader = new BufferedReader(new InputStreamReader(
                    getInputStream(), charEnc));
        }
        else
        {
            reader = new BufferedReader(new InputStreamReader(
                    getInputStream()));
        }

        return (reader);
    }

}
