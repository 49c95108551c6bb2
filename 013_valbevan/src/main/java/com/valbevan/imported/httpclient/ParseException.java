package com.valbevan.imported.httpclient;

/**
 * This exception is thrown by HTTPResponse if it cannot parse an http standard
 * input.
 *
 */

public class ParseException extends Exception {
	/**
	 * Checked exception, not an IOException, so IOException handlers do not catch it.
	 */
	public ParseException() {
	}

	public ParseException(String s) {
		super(s);
	}

}
