/*
 * One gzip filter entry, matching either a MIME type or a request URL against a literal string or
 * a regex. The two-argument constructor makes a MIME filter, and the four-argument one makes a URL
 * filter with hostname and query options. Callers choose matchesMimeFilter or matchesUrlFilter to
 * suit the filter type, which toString also reports.
 */
package com.valbevan.fusionreactor.j2ee.common.filter.gzip;

import java.util.regex.Pattern;

public class GzipFilterBlock {
	
	public static final int TYPE_MIMETYPE = 0;
	public static final int TYPE_URL = 1;
	
	private String string;
	private boolean isRegex;
	private Pattern compiledPattern;
	private int filterType;
	private boolean prependHostname;
	private boolean appendParameters;
	
	public GzipFilterBlock(String string, boolean isRegex) {
		this.string = string;
		this.isRegex = isRegex;	
		filterType = TYPE_MIMETYPE;
		if(isRegex) {
			// Compiling here means a bad regex throws PatternSyntaxException from the constructor;
			// for literal filters compiledPattern stays null and is not used.
			compiledPattern = Pattern.compile(string);
		}
	}
	
	public GzipFilterBlock(String string, boolean isRegex, boolean prependHostname, boolean appendParameters) {
		this(string,isRegex);
		this.string = string;
		this.appendParameters = appendParameters;
		this.prependHostname = prependHostname;
		filterType = TYPE_URL;
	}
	
	public boolean matchesMimeFilter(String filter) {		
		if(isRegex) {
			return compiledPattern.matcher(filter).matches();
		} else {
			return filter.equals(string);
		}
	}
	
	public boolean matchesUrlFilter(String filter, String params, String hostname) {
		StringBuffer completeMatchString = new StringBuffer();
		
		if(prependHostname) {
			completeMatchString.append(hostname);			
		}
		
		completeMatchString.append(filter);
		
		// E.g. host "h", path "/x" and params "a=1" give "h/x?a=1" when both options are set; null
		// or empty params add no "?".
		if (appendParameters) {			
			if(params != null && !params.equals("")) {
				completeMatchString.append("?");
				completeMatchString.append(params);
			}
		}
		
		if (isRegex) {
			// The regex must match the whole built string, while literal filters need an exact,
			// case-sensitive match.
			return compiledPattern.matcher(completeMatchString).matches();
		} else {
			return string.equals(completeMatchString.toString());
		}	
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if(filterType == TYPE_MIMETYPE) {
			sb.append("[MIME Filter | Is Regex: ");
			sb.append(isRegex?"Yes":"No");
			sb.append(" | String: ");
			sb.append(this.string);
			sb.append("]");
		} else {
			sb.append("[URL Filter | Is Regex: ");
			sb.append(isRegex?"Yes":"No");
			sb.append(" | String: ");
			sb.append(this.string);				
			sb.append(" | Prepend Hostname: ");
			sb.append(this.prependHostname);
			sb.append(" | Append Parameters: ");
			sb.append(this.appendParameters);
			sb.append("]");
		}
		return sb.toString();
	}

	public boolean isAppendParameters() {
		return appendParameters;
	}

	public Pattern getCompiledPattern() {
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
