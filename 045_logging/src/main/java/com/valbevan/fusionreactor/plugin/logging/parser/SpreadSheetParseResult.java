/*
 * Spreadsheet result whose data rows each hold exactly one string per grammar column. It adds a
 * flag telling whether any line's token count differed from the column count.
 */
package com.valbevan.fusionreactor.plugin.logging.parser;

import com.valbevan.fusionreactor.plugin.logging.renderer.data.LogContext;

import java.util.Collection;

public class SpreadSheetParseResult extends ParseResult<Collection<String[]>> {

	private final boolean reformatted;

	public SpreadSheetParseResult(final String path, final LogContext context, final Collection<String[]> data, final boolean truncated,
			final boolean reformatted) {
		super(path, context, IArchiveParser.ParseType.SPREADSHEET, data, truncated);
		this.reformatted = reformatted;
	}

	/**
	 * Lets the parser pass the blockTokenize output straight in: the analysis rows become data and
	 * its flag becomes reformatted.
	 */
	public SpreadSheetParseResult(final String path, final LogContext context, final boolean lineLimitHit, final TokenAnalysis analysis) {
		this(path, context, analysis.getResult(), lineLimitHit, analysis.isReformatted());
	}

	public boolean isReformatted() {
		return reformatted;
	}
}
