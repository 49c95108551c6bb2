/*
 * Error subclass thrown by the soft-kill request and response streams, so ordinary catch
 * (Exception) blocks do not intercept it.
 */
package com.valbevan.fusionreactor.filter.softkill;

public class FusionReactorSoftKillError extends Error {

	public FusionReactorSoftKillError() {
		super();
	}

	public FusionReactorSoftKillError(String message) {
		super(message);

	}

	public FusionReactorSoftKillError(String message, Throwable cause) {
		super(message, cause);

	}

	public FusionReactorSoftKillError(Throwable cause) {
		super(cause);

	}

}
