package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveLoadingException;
import com.valbevan.fusionreactor.plugin.logging.parser.exception.ArchiveParsingException;
import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;

import java.util.Set;

/**
 * The parser used for parsing FusionReactor logs. It's used for getting data to render in the UI so
 * it is ready for json serializing. It uses the JSON-grammar to help parse data.
 */
public interface IArchiveParser {

	enum ParseType {
		TEXT("text"),
		GRAPH("graph"),
		SPREADSHEET("spreadsheet");
		/**
		 * Lowercase name used for matching in getValue and returned by toString.
		 */
		String typeString;

		ParseType(final String inputString) {
			this.typeString = inputString;
		}

		/**
		 * This will return the ParseType from a String, ignoring case
		 *
		 * @param inputString
		 * @return the matching ParseType, or null if none matches
		 */
		public static ParseType getValue(final String inputString) {
			for (final ParseType pt : ParseType.values()) {
				// Case-insensitive, so "Graph" and "GRAPH" both map to GRAPH; null input matches
				// nothing.
				if (pt.typeString.equalsIgnoreCase(inputString)) {
					return pt;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return typeString;
		}

	}

	/**
	 * Parses the supplied archive and returns a context with the data to be rendered.
	 *
	 * @param path the name of the file being parsed
	 * @param archive the archive containing the files
	 * @param type the type to parse to, or null for the first possible type
	 * @return the parsed result
	 * @throws ArchiveParsingException
	 * @throws ArchiveLoadingException
	 */
	ParseResult<?> parse(String path, IArchive archive, ParseType type) throws ArchiveParsingException, ArchiveLoadingException;

	/**
	 * Returns the possible ways this file can be parsed (because a file can be parsed
	 * into a number of different displays.)
	 *
	 * @param context
	 * @return a set of possible display types
	 */
	Set<ParseType> getPossibleTypes(LogContext context);

	/**
	 * Finds the context for the supplied file name based on the supplied logs name.
	 *
	 * @param logName the log file
	 * @return the log context for the supplied file
	 */
	LogContext findContext(String logName);
}
