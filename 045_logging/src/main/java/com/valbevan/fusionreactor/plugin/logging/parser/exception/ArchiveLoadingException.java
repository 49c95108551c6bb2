/*
 * An IOException subtype that carries only a message, used for archive loading failures.
 */
package com.valbevan.fusionreactor.plugin.logging.parser.exception;

import java.io.IOException;

public class ArchiveLoadingException extends IOException {

	public ArchiveLoadingException(String msg) {
		super(msg);
	}
}
