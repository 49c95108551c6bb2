package com.valbevan.fusionreactor.core;

/**
 * Holds a match string, an optional replacement and a strategy; the shown code does no matching
 * itself.
 */
public class StringFilter {

	/**
	 * These codes must stay in step with the literal cases in decodeMatchStrategy.
	 */
	public static final int MATCH_STRATEGY_ONCE = 0;
	public static final int MATCH_STRATEGY_ALL = 1;

	private int matchStrategy = MATCH_STRATEGY_ALL;
	private String string = null;
	private String replacement = null;
	private boolean active = true;
	private boolean isRegex = false;

	/**
	 * The matchStrategy argument is not validated, so an unknown code is kept and reported as
	 * unknown by toString().
	 */
	public StringFilter(int matchStrategy, String string, String replacement, boolean isRegex) {
		this.matchStrategy = matchStrategy;
		this.string = string;
		this.replacement = replacement;
		this.isRegex = isRegex;
	}

	public String toString() {
		return "Match Strategy: " + decodeMatchStrategy(matchStrategy)
				+ ", String: " + string
				+ ", Replacement: " + (replacement == null ? "None" : replacement)
				+ ", is regex: " + isRegex
				+ ", Active: " + active;
	}

	public int getMatchStrategy() {
		return matchStrategy;
	}

	public void setMatchStrategy(int matchStrategy) {
		this.matchStrategy = matchStrategy;
	}

	public String getReplacement() {
		return replacement;
	}

	public void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	/**
	 * Unknown codes produce a descriptive text rather than an exception, so toString() never fails
	 * on a bad strategy.
	 */
	public static String decodeMatchStrategy(int matchStrategy) {
		switch (matchStrategy) {
			case 0:
				return "Once";
			case 1:
				return "All";
			default:
				return "Match strategy " + matchStrategy + " unknown.";
		}
	}

	/**
	 * Returns whether match string is of regex form
	 *
	 * @return true if match string uses regular expressions
	 */
	public boolean isRegex() {
		return isRegex;
	}

	/**
	 * Sets whether the match string is of regex form
	 *
	 * @param regex whether match string is of regex form
	 */
	public void setRegex(boolean regex) {
		this.isRegex = regex;
	}

}
