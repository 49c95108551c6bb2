/*
 * Request wrapper that snapshots cookies, headers and locales when it is built and supplies the
 * request body lazily. On first use, getInputStream takes the container stream, routes it through
 * the transit agent's interposed stream when an agent is present, and tees it into a serializer
 * output when the serializer mode is 1 or higher. setFusionRequest must be called before the body
 * is read, because that path reads the FusionRequest's configuration. finish() closes any tee,
 * swaps in a ShadowServletRequest, and makes later body access fail.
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
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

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

    public FusionReactorServletRequestProxy(HttpServletRequest request) {
        super(request);

        // The cookies are copied into a separate array taken at construction; when the request has
        // none, cookieArray stays null.
        if (super.getCookies() != null) {
            Vector cookies = new Vector();
            cookies.addAll(Arrays.asList(super.getCookies()));
            cookieArray = (Cookie[]) cookies.toArray(new Cookie[0]);
        }
        headerHandler = new HeaderHandler((HttpServletRequest) getRequest());
        localeHandler = new LocaleHandler(request);
    }

    public void setFusionRequest(FusionRequest fr) {
        this.fr = fr;
    }

    /**
     * The stream reference is cleared in finally, so it is dropped even if closing the tee throws.
     * hasFinished is set only after the shadow request is installed.
     */
    public void finish() throws IOException {

        try {
            if (this.inputStream instanceof TeedServletInputStream) {
                ((TeedServletInputStream)this.inputStream).close();
            }
        } finally {
            this.inputStream = null;
        }

        setRequest(new ShadowServletRequest((HttpServletRequest) getRequest(), this.headerHandler, this.localeHandler,
                this.fr));
        this.hasFinished = true;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
    	// After finish the body can no longer be reached, so this throws instead of returning a
    	// stream.
    	if (this.hasFinished) {
    		throw new IOException("Can't call getInputStream() on a finished request.");
    	}
    	
        if (this.inputStream == null) {
        	ITransit transit = null;
        	if((transit = AgentImplementationHook.getTransit())!=null) {
        		InputStream stream = transit.getInterposedInputStream(super.getInputStream(),this.getContentType());
        		// This stream overrides only read(), so every bulk read goes through InputStream's
        		// byte-by-byte default over the interposed stream.
        		this.inputStream = new ServletInputStream() {
                    public int read() throws IOException {
                        return stream.read();
                    }
                };

        	}
        	else {
            	this.inputStream = super.getInputStream();
                 
        	}
            // The tee wraps whichever stream was chosen above, interposed or plain, and finish()
            // later closes this tee.
            if (this.fr.getConfiguration().getSerializerMode() >= 1) {
                this.out = HttpTransactionXmlSerializer.getRequestBodyOutputStream(this, this.fr.getRequestId(), this.fr
                        .getConfiguration().getWriteProbePath(), this.fr);
                this.inputStream = (new TeedServletInputStream(this.inputStream, this.out));
            }
        }

        return this.inputStream;
    }

    /**
     * A cached reader is returned before the stream check. Because building the reader itself
     * calls getInputStream, repeated getReader calls keep working, while a first getReader after
     * getInputStream throws. Calling getInputStream after getReader returns the same underlying
     * stream without any error.
     */
    public BufferedReader getReader() throws IOException {
    	if (this.hasFinished) {
    		throw new IOException("Can't call getReader() on a finished request");
    	}

    	if (this.reader != null) {
            return (this.reader);
        }

        if (this.inputStream != null) {
            throw new IllegalStateException("getInputStream() has already been called for this response");
        }

        String charEnc = ((HttpServletRequest) getRequest()).getCharacterEncoding();
        if (charEnc != null) {
            reader = new BufferedReader(new InputStreamReader(getInputStream(), charEnc));
        } else {
            reader = new BufferedReader(new InputStreamReader(getInputStream()));
        }

        return (reader);
    }
}
