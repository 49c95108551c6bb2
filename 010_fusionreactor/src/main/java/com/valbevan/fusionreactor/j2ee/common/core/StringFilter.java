/*
 * Stores one filter setting: the text or regex to match, an optional replacement, a once-or-all
 * strategy and an active flag. It has plain accessors and a readable toString.
 */
package com.valbevan.fusionreactor.j2ee.common.core;

// A string to match, with an optional replacement and match strategy.

public class StringFilter {
	public static final int MATCH_STRATEGY_ONCE = 0;
	public static final int MATCH_STRATEGY_ALL = 1;

	private int matchStrategy = MATCH_STRATEGY_ALL;
	private String string = null;
	private String replacement = null;
	private boolean active = true;
	private boolean isRegex = false;

	/**
	 * matchStrategy is stored without a check. A value other than 0 or 1 shows up only in
	 * toString, through decodeMatchStrategy.
	 */
	public StringFilter(int matchStrategy, String string, String replacement, boolean isRegex) {
		this.matchStrategy = matchStrategy;
		this.string = string;
		this.replacement = replacement;
		this.isRegex = isRegex;
	}

	public String toString() {
		// A null replacement prints as None, e.g. "Match Strategy: All, String: foo, Replacement:
		// None, is regex: false, Active: true".
		return "Match Strategy: " + decodeMatchStrategy(matchStrategy) + ", String: " + string + ", Replacement: "
				+ ((replacement == null) ? "None" : replacement) + ", is regex: " + isRegex + ", Active: " + active;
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

	public static String decodeMatchStrategy(int matchStrategy) {
		switch (matchStrategy) {
			case MATCH_STRATEGY_ONCE:
				return "Once";
			case MATCH_STRATEGY_ALL:
				return "All";
		}
		// Unknown codes are echoed back, e.g. 5 gives "Match strategy 5 unknown.".
		return "Match strategy " + matchStrategy + " unknown.";
	}

	public boolean isRegex() {
		return isRegex;
	}

	public void setRegex(boolean isRegex) {
		this.isRegex = isRegex;
	}
}
