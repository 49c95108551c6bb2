/*
 * One include or exclude rule, holding a literal string or a compiled regex plus named properties.
 * The constructor compiles regex rules up front so pattern errors surface at configuration time.
 * matches builds a candidate string from an optional hostname followed by either the URL or the
 * URL with its query, and compares it against the rule.
 */
package com.valbevan.fusionreactor.j2ee.common.core.semanticlist;

import com.valbevan.fusionreactor.j2ee.common.filter.surrogate.NVPair;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class IncludeExcludeRule {

	final boolean isRegex;
	final boolean prependHostname;
	final boolean appendParameters;
	
	final String string;
	final Pattern compiledPattern;
	
	final NVPair[] properties;
	
	IncludeExcludeRule(boolean isRegex, String string, boolean prependHostname, boolean appendParameters, NVPair[] properties) throws PatternSyntaxException {
		this.isRegex = isRegex;
		this.string = string;
		this.prependHostname = prependHostname;
		this.appendParameters = appendParameters;
		this.properties = properties;
		
		if(isRegex) {
			try {
				compiledPattern = Pattern.compile(string);				
			} catch (PatternSyntaxException pse) {				
				// Rewraps the syntax error with a prefixed description while keeping the pattern,
				// the error index and the original stack trace, so IncludeExcludeList can log the
				// error and skip the rule.
				PatternSyntaxException invalid  = new PatternSyntaxException("FusionReactor Configuration - Restrictions IncludeExcludeRule Invalid: " +  pse.getDescription(), string, pse.getIndex());
				invalid.setStackTrace(pse.getStackTrace());
				throw invalid;
			}
		} else {
			compiledPattern = null;
		}
	}

	boolean matches(String url, String hostname, String urlWithParameters) {
		
		StringBuffer completeMatchString = new StringBuffer(255); 
		
		// The hostname is joined with no separator, e.g. host "example.com" and URL "/a" give
		// "example.com/a", so a pattern must include the hostname text directly before the path.
		if(prependHostname) {
			completeMatchString.append(hostname);			
		}
		
		if(appendParameters) {
			completeMatchString.append(urlWithParameters);			
		} else {
			completeMatchString.append(url);
		}
		
		if(isRegex) {
			// Uses matches, so the regex must cover the whole candidate string, not just part of
			// it.
			return compiledPattern.matcher(completeMatchString.toString()).matches();
		} else {
			return string.equals(completeMatchString.toString());
		}
	}
	
	public NVPair[] getProperties() {
		return properties;
	}
	
	public String getStringProperty(String property) {	
		for(int i = 0; i < properties.length; i++) {
			if(properties[i].getName().equals(property)) {
				return (String) properties[i].getValue();
			}
		}	
		return null;
	}
	
	public String toString() {
		StringBuffer props = new StringBuffer();
		for(int i = 0; i < properties.length; i++) {
			props.append("[" + properties[i].getName() + "=" + properties[i].getValue().toString() + "] ");
		}	
		
		return "Matching '" + string + "', " + (isRegex?"Regex":"String Comparison") + ", Prepend Hostname: " + prependHostname + ", Append Parameters: " + appendParameters + ", Properties: " + (properties != null && properties.length > 0?props.toString():"None");
		
	}
	
}
