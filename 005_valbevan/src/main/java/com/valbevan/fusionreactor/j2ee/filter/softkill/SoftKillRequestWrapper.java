package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper for the HttpServletRequest to prevent long running processes (i.e. file uploads) from continuing at the end of a thread kill
 *
 */
public class SoftKillRequestWrapper extends HttpServletRequestWrapper {

    private ServletInputStream inStream = null;
    private BufferedReader reader = null;

    /**
     * The reader and the stream share one SoftKillRequestStream. Every body read through either
     * path therefore passes the soft-kill check.
     */
    public SoftKillRequestWrapper(HttpServletRequest req, FusionRequest fusionRequest) throws IOException {
        super(req);

        inStream = new SoftKillRequestStream(req, fusionRequest);
        // The reader uses the request's character encoding, or the platform default charset when none is set.
        String encoding = req.getCharacterEncoding();
        reader = new BufferedReader(encoding != null ? new InputStreamReader(inStream, encoding) : new InputStreamReader(inStream));

    }

    public ServletInputStream getInputStream() throws IOException {
        return inStream;
    }

    public BufferedReader getReader() throws IOException {
        return reader;
    }
}
