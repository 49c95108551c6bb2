/*
 * A plain checked exception that carries only a message string.
 */
package com.valbevan.fusionreactor.plugin.logging.parser.exception;

public class ArchiveParsingException extends Exception {

	public ArchiveParsingException(String msg) {
		super(msg);
	}
}
