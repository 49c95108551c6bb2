package com.valbevan.fusionreactor.j2ee.filter.softkill;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.trackedstream.TrackedStream2;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Implementation of <b>ServletOutputStream</b> that works with the
 * SoftKillFilter.
 */
public class SoftKillResponseStream extends ServletOutputStream {

    // ---------------------------------------------------- Member Variables

    private final static int NOT_CLOSED = -1;
    private final static int NO_DATA_YET = -1;

    private OutputStream outputStream;

    private FusionRequest fusionRequest;

    SoftKillResponseStream(ServletOutputStream outputStream, FusionRequest fusionRequest) {
        this.fusionRequest = fusionRequest;
        // Tracking is used only when stream metrics are active and the LegacyBuffer system
        // property is unset.
        if (fusionRequest.getConfiguration().isStreamMetricsActive() && System.getProperty("LegacyBuffer") == null) {
        	this.outputStream = new TrackedStream2(outputStream);
        	// The tracked stream is registered so the FusionRequest can read its data.
        	fusionRequest.setStreamDataProvider((TrackedStream2) this.outputStream);
        } else {
        	this.outputStream = outputStream;
        }
    }


    // --------------------------------------------------------- Public Methods

    /**
     * @exception IOException
     *                if an input/output error occurs
     */
    public void write(int b) throws IOException {
    		// Once soft kill is active, every write marks the request and then throws, even after
    		// the byte was written.
    		if (fusionRequest.softKillActive) {
    			fusionRequest.setSoftKillExceptionTriggered(true);
				try {
					// While aborting, the byte is dropped rather than written before the error is
					// thrown.
					if (!fusionRequest.isAborting()) outputStream.write(b);
				} catch (Throwable e) {
					throw e;
				}
    			// Thrown after the write, so the caller never continues past a write on a killed
    			// request.
    			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
    		}
    		outputStream.write(b);
    }

    /**
     * Write <code>len</code> bytes from the specified byte array, starting at
     * <code>off</code>, to the output stream.
     *
     * @param b
     *            The byte array to be written
     *
     * @exception IOException
     *                if an input/output error occurs
     */
    public void write(byte b[], int off, int len) throws IOException {
    		// Same rule as the single byte write: mark, optionally write, then throw.
    		if (fusionRequest.softKillActive) {
    			fusionRequest.setSoftKillExceptionTriggered(true);
				try {
					if (!fusionRequest.isAborting()) outputStream.write(b, off, len);
				} catch (Throwable e) {
					throw e;
				}
    			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
    		}
    		outputStream.write(b, off, len);
    }

    public void write(byte b[]) throws IOException {
    	// Same rule as the other writes, for a whole array.
    	if (fusionRequest.softKillActive) {
    		fusionRequest.setSoftKillExceptionTriggered(true);
			try {
				if (!fusionRequest.isAborting()) outputStream.write(b);
			} catch (Throwable e) {
				throw e;
			}
			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Response]");
		}
		outputStream.write(b);
    }


    /**
     * Close and flush this ServletOutputStream object.
     *
     * @exception IOException if an input/output error occurs
     */
    public void close() throws IOException {
        // Flush the response writer, then close the underlying stream; failures are ignored
        try {
            try {
                // Flushing the response writer first pushes buffered characters into this stream
                // before it closes.
                fusionRequest.getServletResponse().getWriter().flush();
            } finally {
                // The stream is closed even if getting or flushing the writer fails.
                outputStream.close();
            }
        } catch (Exception ioe) {
            // we may be flushing in an invalid context
        }
    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    public void finish() throws IOException {
    	// Only a tracked stream has finishing work; a plain stream is left alone.
    	if (outputStream instanceof TrackedStream2) ((TrackedStream2) outputStream).finish();
    }

}
