package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveParsingException;

/**
 * Callback for line level iteration of the given log file
 */
interface ILineReaderCallback {
	/**
	 * lineNo counts non-empty lines from 0; throwing aborts reading the rest of the file.
	 */
	public void onLineRead(int lineNo, String line) throws ArchiveParsingException;
}
