/*
 * Unchecked exception that carries a message, a cause and the type string it concerns, which
 * getType returns.
 */
package com.valbevan.fusionreactor.agent.exceptions;

public class ClassInfoNotFoundException extends RuntimeException {
	
	private final String type;

	public ClassInfoNotFoundException(String message, String type, Throwable cause) {
		super(message, cause);
		this.type = type;
	}
	
	public String getType() {
		return type;
	}

}
