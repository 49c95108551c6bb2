/*
 * TEXT result whose data is the file's non-empty lines joined into one string, each line ending in
 * a newline.
 */
package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;

public class TextParseResult extends ParseResult<String> {

	public TextParseResult(final String logName, final LogContext context, final String data, final boolean truncated) {
		super(logName, context, IArchiveParser.ParseType.TEXT, data, truncated);
	}

}
