package com.valbevan.fusionreactor.core.semanticlist;

import com.valbevan.fusionreactor.config.ConfigurationInvalidException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Represents a include and/or exclude rule of a given match string or regular
 * expression, within a {@link IncludeExcludeList} object, encapsulated within a
 * {@link IncludeExcludeListDecision}.
 */
public class IncludeExcludeRule {
	/* Whether or not this rule's match field should be interpreted as a regular expression. */
	final boolean isRegex;

	/* Whether or not to prepend the request's host name before matching. */
	final boolean prependHostname;

	/* Whether or not to match against the request URI with its query string appended. */
	final boolean appendParameters;

	/* The rule's match string. */
	final String string;

	/* If the rule is regex-based, the compiled regex Pattern object. */
	final Pattern compiledPattern;

	/* The rule's properties. Propertiesare
	* used to change the behaviour of different things. */
	final NVPair[] properties;

	/**
	 * Create and configure a new rule
	 * 
	 * @param isRegex
	 * @param string
	 * @param prependHostname
	 * @param appendParameters
	 * @throws ConfigurationInvalidException
	 */
	IncludeExcludeRule(boolean isRegex, String string, boolean prependHostname, boolean appendParameters, NVPair[] properties) throws ConfigurationInvalidException {
		this.isRegex = isRegex;
		this.string = string;
		this.prependHostname = prependHostname;
		this.appendParameters = appendParameters;
		this.properties = properties;

		// The pattern is compiled once here so each match call does not recompile it; a syntax
		// error is raised as a configuration error.
		if (isRegex) {
			try {
				compiledPattern = Pattern.compile(string);
			} catch (PatternSyntaxException pse) {
				throw new ConfigurationInvalidException(pse);
			}
		} else {
			compiledPattern = null;
		}
	}

	/**
	 * Determine if this rule matches the given values.
	 * 
	 * @param url
	 * @param hostname
	 * @param urlWithParameters
	 */
	boolean matches(String url, String hostname, String urlWithParameters) {
		// The match string is the hostname (when prepended) directly followed by the path, with no
		// separator, e.g. "example.com" and "/a" give "example.com/a".
		StringBuffer completeMatchString = new StringBuffer(255);
		if (prependHostname) {
			completeMatchString.append(hostname);
		}
		if (appendParameters) {
			completeMatchString.append(urlWithParameters);
		} else {
			completeMatchString.append(url);
		}
		if (isRegex) {
			// matches() needs the whole string to match, not just a part of it.
			return compiledPattern.matcher(completeMatchString.toString()).matches();
		} else {
			// Plain rules need an exact, case-sensitive match of the whole string.
			return string.equals(completeMatchString.toString());
		}
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public NVPair[] getProperties() {
		return this.properties;
	}

	/**
	 * Gets a named String property. If this rule does not contain a named
	 * property named property, return null.
	 *
	 * @param property
	 *            the property
	 * @return the string property
	 */
	public String getStringProperty(String property) {
		// The first property with the name wins; the value is cast, so a non-String value throws
		// ClassCastException.
		for (int i = 0; i < properties.length; i++) {
			if (properties[i].getName().equals(property)) {
				return (String) properties[i].getValue();
			}
		}
		return null;
	}

	public String toString() {
		StringBuffer props = new StringBuffer();
		for (int i = 0; i < properties.length; i++) {
			props.append("[" + properties[i].getName() + "=" + properties[i].getValue().toString() + "] ");
		}

		return new StringBuffer().append("Matching '").append(string).append("', ").append(isRegex ? "Regex" : "String Comparison")
			.append(", Prepend Hostname: ").append(prependHostname).append(", Append Parameters: ").append(appendParameters)
			.append(", Properties: ").append(properties != null && properties.length > 0 ? props.toString() : "None").toString();
	}
}
