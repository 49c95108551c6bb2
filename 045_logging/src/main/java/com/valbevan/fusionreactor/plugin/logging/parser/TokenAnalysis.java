/*
 * Pairs blockTokenize's rows with a flag that is set when any row had to be padded or cut to match
 * the column count.
 */
package com.valbevan.fusionreactor.plugin.logging.parser;

import java.util.Collection;

public class TokenAnalysis {

	private final boolean reformatted;

	private final Collection<String[]> result;

	public TokenAnalysis(final boolean reformatted, final Collection<String[]> result) {
		super();
		this.reformatted = reformatted;
		this.result = result;
	}

	public boolean isReformatted() {
		return reformatted;
	}

	public Collection<String[]> getResult() {
		return result;
	}

}
