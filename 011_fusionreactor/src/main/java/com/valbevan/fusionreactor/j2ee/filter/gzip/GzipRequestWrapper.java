/*
 * Replaces a request's body with a GzipRequestStream built from the original request, and serves
 * that stream and a reader layered on it instead of the container's own. Both are created once in
 * the constructor, so every getter call returns the same objects.
 */
package com.valbevan.fusionreactor.j2ee.filter.gzip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrap a request.  Handle double wrapping
 */
public class GzipRequestWrapper extends HttpServletRequestWrapper {

    private ServletInputStream inStream = null;

    private BufferedReader reader = null;

    public GzipRequestWrapper(HttpServletRequest req) throws IOException {
        super(req);
        inStream = new GzipRequestStream(req);
        // The reader decodes with the request's character encoding, or the platform default
        // charset when none is set.
        String enc = req.getCharacterEncoding();
        reader = new BufferedReader(enc != null ? new InputStreamReader(inStream, enc) : new InputStreamReader(inStream));
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {return inStream; }

    @Override
    public BufferedReader getReader() throws IOException { return reader; }

    private ServletRequest _getFusionReactorWrappedRequest() {
		ServletRequest sr = super.getRequest();
		if (sr != null) {
			try {
				// getDeclaredMethod sees only methods declared on the wrapped object's own class.
				// If none is found, the directly wrapped request is returned. If invoking it
				// fails, the trace is printed and that same request is returned.
				Method m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedRequest", null);
				m.setAccessible(true);
				sr = (ServletRequest) m.invoke(sr, null);
			} catch (NoSuchMethodException e) {
				return sr;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sr;		
    }


}
