package com.valbevan.fusionreactor.filter.gzip;

import java.util.regex.Pattern;

/**
 * One include or exclude rule, matched either against a response MIME type or against a request
 * URL; only the matching method for the type the instance was built as is meaningful.
 */
public class GzipFilterBlock {
	private String string;
	private boolean isRegex;
	private java.util.regex.Pattern compiledPattern;
	public static final int TYPE_MIMETYPE = 0;
	public static final int TYPE_URL = 1;
	private int filterType;
	private boolean prependHostname;
	private boolean appendParameters;

	/**
	 * MIME Type Filter constructor
	 * 
	 * @param string
	 *            Filter String
	 * @param isRegex
	 *            true if regex
	 */
	public GzipFilterBlock(String string, boolean isRegex) {
		this.string = string;
		this.isRegex = isRegex;
		this.filterType = TYPE_MIMETYPE;
		if (isRegex) {
			// The pattern is compiled once here, so an invalid regex fails at construction with
			// PatternSyntaxException, not on first match.
			compiledPattern = java.util.regex.Pattern.compile(string);
		}
	}

	/**
	 * URL Filter Constructor
	 * 
	 * @param string
	 *            Filter String
	 * @param isRegex
	 *            true if regex
	 * @param prependHostname
	 *            true if hostname will be included
	 * @param appendParameters
	 *            true if querystring will be included
	 */
	public GzipFilterBlock(String string, boolean isRegex, boolean prependHostname, boolean appendParameters) {
		this(string, isRegex);
		this.string = string;
		this.appendParameters = appendParameters;
		this.prependHostname = prependHostname;
		this.filterType = TYPE_URL;
	}

	/**
	 * Checks if MIME Filter matches the current mimetype
	 */
	public boolean matchesMimeFilter(String filter) {
		if (isRegex) {
			// matches() requires the whole string to match, so "text/.*" matches "text/html" but
			// "text" does not.
			return compiledPattern.matcher(filter).matches();
		} else {
			return filter.equals(string);
		}
	}

	/**
	 * Checks if URL Filter matches the current URL
	 */
	public boolean matchesUrlFilter(String filter, String params, String hostname) {
		StringBuffer completeMatchString = new StringBuffer();
		if (prependHostname) {
			completeMatchString.append(hostname);
		}
		completeMatchString.append(filter);
		if (appendParameters) {
			// "?" and the params are added only for non-empty params, e.g. "/a" plus null gives "/a".
			if (params != null && !params.equals("")) {
				completeMatchString.append("?");
				completeMatchString.append(params);
			}
		}

		if (isRegex) {
			return compiledPattern.matcher(completeMatchString).matches();
		} else {
			return string.equals(completeMatchString.toString());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (filterType == this.TYPE_MIMETYPE) {
			sb.append("[MIME Filter");
			sb.append(" | ");
			sb.append("Is Regex: ");
			sb.append(isRegex ? "Yes" : "No");
			sb.append(" | ");
			sb.append("String: ");
			sb.append(string);
			sb.append("]");
		} else {
			sb.append("[URL Filter");
			sb.append(" | ");
			sb.append("Is Regex: ");
			sb.append(isRegex ? "Yes" : "No");
			sb.append(" | ");
			sb.append("String: ");
			sb.append(string);
			sb.append(" | ");
			sb.append("Prepend Hostname: ");
			sb.append(prependHostname);
			sb.append(" | ");
			sb.append("Append Parameters: ");
			sb.append(appendParameters);
			sb.append("]");
		}
		return sb.toString();
	}

	/*
	 * Getters
	 */

	public boolean isAppendParameters() {
		return appendParameters;
	}

	public java.util.regex.Pattern getCompiledPattern() {
		return compiledPattern;
	}

	public int getFilterType() {
		return filterType;
	}

	public boolean isRegex() {
		return isRegex;
	}

	public boolean isPrependHostname() {
		return prependHostname;
	}

	public String getString() {
		return string;
	}

}
