/*
 * Request body stream that checks the FusionRequest soft-kill flag before every byte it reads.
 * Once the flag is set, the next read marks the request as having triggered the kill and throws
 * FusionReactorSoftKillError instead of returning data.
 */
package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class SoftKillRequestStream extends ServletInputStream {

    private final FusionRequest fusionRequest;
    private final HttpServletRequest request;
    private ServletInputStream inStream;

    public SoftKillRequestStream(HttpServletRequest request, FusionRequest fusionRequest) throws IOException {
        super();

        this.fusionRequest = fusionRequest;
        // The underlying stream is obtained once, on first read, so the container's request stream
        // is not taken up when this wrapper is built.
        this.request = request;
    }

    private ServletInputStream stream() throws IOException {
        if (inStream == null) {
            inStream = request.getInputStream();
        }
        return inStream;
    }

    /**
     * Bulk reads inherited from InputStream call this method once per byte, so the check also
     * covers multi-byte reads. The triggered flag is set before the throw so the FusionRequest
     * records the kill even if the error is caught higher up.
     */
    public int read() throws IOException, FusionReactorSoftKillError {
        if (fusionRequest.getSoftKillActive()) {
            fusionRequest.setSoftKillExceptionTriggered(true);
            throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Request]");

        }
        return stream().read();
    }

    /**
     * Only a stream that was actually obtained is closed, so closing a wrapper that was never read
     * leaves the container's request stream untouched.
     */
    public void close() throws IOException {
        if (inStream != null) {
            inStream.close();
        }

    }
}
