/*
 * Holds one crash protection rule: a string that is either literal text or a regular expression, a
 * numeric scope, and two flags. A regex rule compiles its pattern once, in the constructor, and
 * reuses it for each match. A literal rule matches only input equal to its string. A regex rule
 * matches when the pattern occurs anywhere in the input.
 */
package com.valbevan.fusionreactor.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashProtectionException {

	/**
	 * Allowed values of the scope field, which decodeScope turns into labels. The field itself
	 * defaults to 1, SCOPE_ALL.
	 */
	public static final int SCOPE_TIMEOUT = 0;
	public static final int SCOPE_ALL = 1;
	public static final int SCOPE_NOT_EXCEPTIONAL = 2;

	public boolean isRegex = false;
	public String string = "";
	public boolean prependHostname;
	public boolean appendParameters;
	public int scope = 1;
	private Pattern compiledPattern;

	public CrashProtectionException(boolean isRegex, String incomingString,
			int scope, boolean prependHostname, boolean appendParameters) {
		this.isRegex = isRegex;
		this.string = incomingString;
		this.scope = scope;
		this.prependHostname = prependHostname;
		this.appendParameters = appendParameters;
		if (isRegex) {
			// An invalid expression makes Pattern.compile throw PatternSyntaxException, so the
			// constructor fails and no object is created.
			this.compiledPattern = Pattern.compile(incomingString);
		}
	}

	public String toString() {
		return ("Is regex: " + this.isRegex + ", String: " + this.string
				+ ", Scope: " + decodeScope(this.scope)
				+ ", Prepend Hostname: " + this.prependHostname
				+ ", Append Parameters: " + this.appendParameters);
	}

	public static String decodeScope(int scopeToDecode) {
		switch (scopeToDecode) {
		case SCOPE_TIMEOUT:
			return "Timeout";
		case SCOPE_ALL:
			return "All";
		case SCOPE_NOT_EXCEPTIONAL:
			return "Not Exceptional";
		default:
			// Any value outside 0 to 2, such as 7, gets this label instead of an exception, so
			// toString never fails on a bad scope.
			return "Exception Scope Unknown";
		}
	}

	public boolean isRegex() {
		return this.isRegex;
	}

	public int getScope() {
		return this.scope;
	}

	public String getString() {
		return this.string;
	}

	public void setRegex(boolean isRegex) {
		this.isRegex = isRegex;
	}
	
	public void setScope(int ts) {
		this.scope = ts;
	}
	
	public void setString(String baseString) {
		this.string = baseString;
	}

	private boolean matchAgainst(String baseString) {
		if (this.isRegex) {
			Matcher matcher = this.compiledPattern.matcher(baseString);
			// find() looks for the pattern anywhere in the input, so a rule "abc" matches "xabcx";
			// matches() would need the whole input to fit.
			return matcher.find();
		} else {
			// A literal rule needs an exact, case-sensitive match of the whole string.
			return baseString.equals(this.string);
		}
	}

}
