/*
 * Response body stream that forwards writes to the container's output stream and stops the request
 * once its FusionRequest is soft-killed. When stream metrics are on and the LegacyBuffer system
 * property is absent, the target is wrapped in a TrackedStream2, which is also registered on the
 * FusionRequest as its stream data provider. Every write overload checks softKillActive. When it
 * is set, the overload marks the kill as triggered, passes the current data through unless the
 * request is aborting, and then throws FusionReactorSoftKillError.
 */
package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.trackedstream.TrackedStream2;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class SoftKillResponseStream extends ServletOutputStream {

    private static final int NOT_CLOSED = -1;
    private static final int NO_DATA_YET = -1;
    private OutputStream outputStream;
    private FusionRequest fusionRequest;

    SoftKillResponseStream(ServletOutputStream outputStream, FusionRequest fusionRequest) {
        super();

        this.fusionRequest = fusionRequest;

        // Both conditions must hold for tracking: for example, metrics active but -DLegacyBuffer
        // given at any value means the raw container stream is used and no data provider is set.
        if (fusionRequest.getConfiguration().isStreamMetricsActive() && System.getProperty("LegacyBuffer") == null) {
            this.outputStream = new TrackedStream2(outputStream);
            fusionRequest.setStreamDataProvider((TrackedStream2) this.outputStream);
        } else {
            this.outputStream = outputStream;
        }

    }

    public void write(int b) throws IOException {
        if (fusionRequest.softKillActive) {
            fusionRequest.setSoftKillExceptionTriggered(true);
            try {
                // The bytes of this call still reach the client unless an abort is in progress;
                // the error is thrown after the write either way.
                if (!fusionRequest.isAborting()) {
                    outputStream.write(b);
                }
            } catch (Throwable e) {
                throw e;
            }

            throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
        }

        outputStream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (fusionRequest.softKillActive) {
            fusionRequest.setSoftKillExceptionTriggered(true);

            try {
                if (!fusionRequest.isAborting()) {
                    outputStream.write(b, off, len);
                }
            } catch (Throwable e) {
                throw e;
            }
            throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString()
                    + ") [Response]");
        }
        outputStream.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        if (fusionRequest.softKillActive) {
            fusionRequest.setSoftKillExceptionTriggered(true);
            try {
                if (!fusionRequest.isAborting()) {
                    outputStream.write(b);
                }
            } catch (Throwable e) {
                throw e;
            }

            throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
        }
        outputStream.write(b);
    }

    /**
     * Exceptions from closing the target are swallowed, so close never reports a failure; flush,
     * by contrast, lets its IOException through.
     */
    public void close() throws IOException {
        try {
            outputStream.close();
        } catch (Exception ioe) {
            // SUPPRESSED
        }

    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    /**
     * Only a tracking stream has extra finishing work; with the plain container stream this does
     * nothing.
     */
    public void finish() throws IOException {
        if (outputStream instanceof TrackedStream2) {
            ((TrackedStream2) outputStream).finish();
        }
    }

}
