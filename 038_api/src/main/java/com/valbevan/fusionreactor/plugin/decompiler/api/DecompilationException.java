package com.valbevan.fusionreactor.plugin.decompiler.api;

import java.io.IOException;

public class DecompilationException extends IOException {
	public DecompilationException (String message, Throwable t){
		super(message,t);
	}
	
	/**
	 * No cause is attached; the cause is passed as null.
	 */
	public DecompilationException (String message){
		this(message,null);
	}	
}
