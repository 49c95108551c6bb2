package com.valbevan.fusionreactor.filter.softkill;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ReadListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Input stream that aborts a soft-killed request on its next single-byte read; reads go straight
 * to the container's stream otherwise.
 */
public class SoftKillRequestStream extends ServletInputStream {
	FusionRequest fusionRequest;
	HttpServletRequest request;
	ServletInputStream inStream;

	public SoftKillRequestStream(HttpServletRequest request, FusionRequest fusionRequest) throws IOException {
		this.fusionRequest = fusionRequest;
		this.request = request;
		// The container stream is fetched here, so constructing this claims the request's input
		// stream.
		this.inStream = request.getInputStream();
	}

	@Override
	public int read() throws IOException, FusionReactorSoftKillError {
		if (fusionRequest.getSoftKillActive()) {
			fusionRequest.setStopped(true);
			throw new FusionReactorSoftKillError("Thread soft killed by FusionReactor (" + fusionRequest.toString() + ") [Request]");
		}
		return inStream.read();
	}

	@Override
	public void close() throws IOException {
		inStream.close();
	}

	/**
	 * Non-blocking input is not supported: as in the later versions of this stream, isFinished and
	 * isReady report false and a read listener is never called.
	 */
	public boolean isFinished() {
		return false;
	}

	public boolean isReady() {
		return false;
	}

	public void setReadListener(ReadListener readListener) {
	}
}
