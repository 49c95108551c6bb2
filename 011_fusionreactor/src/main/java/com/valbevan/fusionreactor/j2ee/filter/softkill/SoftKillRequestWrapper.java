/*
 * Replaces a request's body with a SoftKillRequestStream built from the request and its
 * FusionRequest, and exposes that stream and a reader over it instead of the container's own. Both
 * are built once in the constructor and handed back unchanged by every getter.
 */
package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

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
 * Wrap a request. Handle double wrapping
 * 
 */
public class SoftKillRequestWrapper extends HttpServletRequestWrapper {

	private ServletInputStream	inStream	= null;

	private BufferedReader		reader		= null;

	public SoftKillRequestWrapper(HttpServletRequest req, FusionRequest fusionRequest) throws IOException {
		super(req);
		this.inStream = new SoftKillRequestStream(req, fusionRequest);
		// Reader and stream share one source, so mixing them consumes the same bytes; the request's
		// character encoding is used when set, otherwise the default charset.
		String enc = req.getCharacterEncoding();
		this.reader = new BufferedReader(enc == null ? new InputStreamReader(this.inStream) : new InputStreamReader(this.inStream, enc));
	}

	public ServletInputStream getInputStream() throws IOException {
		return this.inStream;
	}

	public BufferedReader getReader() throws IOException {
		return this.reader;
	}

	private ServletRequest _getFusionReactorWrappedRequest() {
		ServletRequest sr = super.getRequest();
		if (sr != null) {
			try {
				// The lookup ignores inherited methods, so unwrapping happens only when the
				// wrapped object's own class declares this method.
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
		// If invoke throws, sr was never reassigned, so the directly wrapped request is what comes
		// back.
		return sr;
	}

}
