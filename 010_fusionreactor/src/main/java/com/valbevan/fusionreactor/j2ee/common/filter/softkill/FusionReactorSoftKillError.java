package com.valbevan.fusionreactor.j2ee.common.filter.softkill;

/**
 * <p>An 'Error' that can be used to trigger a hard exception
 */
public class FusionReactorSoftKillError extends Error { 
	/**
	 * An Error, not an Exception, so catch (Exception) blocks do not stop it.
	 */
	public FusionReactorSoftKillError() {
		super();
	}
	
	public FusionReactorSoftKillError(String message) {
		super(message);
	}
	
	public FusionReactorSoftKillError(String message, Throwable cause) {
		super(message,cause);
	}
	
	public FusionReactorSoftKillError(Throwable cause) {
		super(cause);
	}
}
