package com.valbevan.fusionreactor.core.semanticlist;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * IncludeListExcludeList represents a list of include or exclude rules either
 * comprising a string to match, or a regular expression to match. These are
 * specified by means of {keyPrefix}.{number}.{property} in the main
 * configuration file.
 */
public class IncludeExcludeList {

	/**
	 * Set true only at the end of configure(), so a failed configure leaves it false and
	 * getDecision() then passes every request.
	 */
	private boolean isConfigured;
	public static final int TYPE_INCLUDE = 0;
	public static final int TYPE_EXCLUDE = 1;

	private int type = TYPE_INCLUDE;

	/**
	 * Lets getDecision() skip reading the query string and building urlWithParameters unless some
	 * rule matches against them.
	 */
	private boolean atLeastOneRuleRequiresParameterMatch = false;

	/* The human-readable title for this list. */
	String listname;

	/* The name of the list from the configuration, which can be used to
	 * automatically locate other parameters. */
	String keyPrefix;

	/* The array of actual include-exclude rules. */
	IncludeExcludeRule[] rules;

	/**
	 * Get the type of this list. Can be one of TYPE_INCLUDE or
	 * TYPE_EXCLUDE.
	 */
	public int getType() {
		return type;
	}

	/**
	 * Reset this object to allow new configuration to take place.
	 */
	public void zero() {
		// Only the flags are cleared; rules, type, listname and keyPrefix keep their old values
		// until configure() runs again.
		isConfigured = false;
		atLeastOneRuleRequiresParameterMatch = false;
	}

	/**
	 * Return true if this object has been already configured
	 * 
	 * @return true, if successful
	 */
	public boolean isConfigured() {
		return this.isConfigured;
	}

	/**
	 * Output messages detailing this list to the error log at startup time.
	 */
	public void outputStartupMessages() {
		if (isConfigured && (rules != null && rules.length > 0)) {
			FusionReactor.log(listname + " is enabled in " + decodeType(type) + " mode with " + rules.length + " rule(s).");
			for (int i = 0; i < rules.length; i++) {
				FusionReactor.log(listname + " rule " + i + ": " + rules[i].toString());
			}
		} else {
			FusionReactor.log(listname + " is disabled.");
		}
	}

	/**
	 * Any value other than the two type constants gives "unknown" rather than an exception.
	 */
	public static String decodeType(int type) {
		switch (type) {
			case IncludeExcludeList.TYPE_INCLUDE:
				return "include";
			case IncludeExcludeList.TYPE_EXCLUDE:
				return "exclude";
			default:
				return "unknown";
		}
	}

	/**
	 * configure includelists by creating list entities from configuration
	 *
	 * @param inConfiguration
	 *            the in configuration
	 * @param keyPrefix
	 *            the key prefix
	 * @param listname
	 *            the listname
	 * @param proplist
	 *            the proplist
	 * @throws ConfigurationInvalidException
	 *             the configuration invalid exception
	 */
	public void configure(Configuration inConfiguration, String keyPrefix, String listname, String[] proplist) throws ConfigurationInvalidException {
		this.keyPrefix = keyPrefix;
		this.listname = listname;
		// A missing count gives zero rules, which getDecision() treats as an empty list, not as an
		// unconfigured one.
		int count = inConfiguration.getIntValue(keyPrefix + ".count", 0);
		// Any meaning other than INCLUDE, in any case, is taken as exclude, so a misspelt value
		// falls back to exclude mode.
		String meaningString = inConfiguration.getStringValue(keyPrefix + ".meaning", "EXCLUDE");
		if (meaningString.equalsIgnoreCase("INCLUDE")) {
			type = TYPE_INCLUDE;
		} else {
			type = TYPE_EXCLUDE;
		}

		rules = new IncludeExcludeRule[count];
		for (int i = 0; i < count; i++) {
			// Rule keys are numbered from 0 to count-1, e.g. prefix.0.string, prefix.1.string; a
			// gap in the numbering is not skipped.
			boolean isRegex = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".regex", false);
			String string = inConfiguration.getStringValue(keyPrefix + "." + i + ".string");
			boolean prependHostname = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".prepend_hostname", false);
			boolean appendParams = inConfiguration.getBooleanValue(keyPrefix + "." + i + ".append_parameters", false);
			if (appendParams) {
				atLeastOneRuleRequiresParameterMatch = true;
			}

			/* See if there's an associated property that we should create. */
			Vector properties = new Vector();
			if (proplist != null && proplist.length > 0) {
				for (int j = 0; j < proplist.length; j++) {
					// Only properties named in proplist are read; those absent from the
					// configuration are left out, so a rule's array may be empty but is never
					// null.
					String name = keyPrefix + "." + i + "." + proplist[j];
					String value = inConfiguration.getStringValue(name, null);
					if (value != null) {
						properties.add(new NVPair(proplist[j], value));
					}
				}
			}
			// A bad regex throws here, leaving rules part-filled and isConfigured unchanged.
			rules[i] = new IncludeExcludeRule(isRegex, string, prependHostname, appendParams, (NVPair[]) properties.toArray(new NVPair[0]));
		}

		this.isConfigured = true;
	}

	/**
	 * Get a decision object encapsulating the inclusion meaning, whether this
	 * request is included by the list, and the rule which fired.
	 *
	 * @param request
	 *            the request
	 * @return the decision
	 */
	public IncludeExcludeListDecision getDecision(HttpServletRequest request) {
		// An unconfigured list passes every request whatever its type.
		if (!this.isConfigured) {
			return new IncludeExcludeListDecision(true, null, type);
		}

		if (rules == null || rules.length == 0) {
			/* An empty list passes every request in exclude mode and none
			* in include mode.
			*/
			return type == TYPE_INCLUDE ? new IncludeExcludeListDecision(false, null, type) : new IncludeExcludeListDecision(true, null, type);
		}

		/* Iterate through the rules, looking for the first one which matches. */
		String urlWithParameters = null;
		// Both stay null when no rule appends parameters; matches() then reads urlWithParameters
		// only for rules that append them, and none do.
		StringBuffer paramString = null; // only construct if we have
		// at least one rule which will need it.

		if (atLeastOneRuleRequiresParameterMatch) {
			String queryString = request.getQueryString();
			paramString = new StringBuffer(queryString == null ? "" : queryString);
			// With no query string the "?" is left off, so "/a" with no parameters matches as
			// "/a", not "/a?".
			if (paramString.length() > 0) {
				urlWithParameters = request.getRequestURI() + "?" + paramString.toString();
			} else {
				urlWithParameters = request.getRequestURI();
			}
		}

		// Rules are tried in order and the first match decides; later rules that would also match
		// are never reported.
		for (int i = 0; i < rules.length; i++) {
			IncludeExcludeRule currentRule = rules[i];

			// If the Host header is absent, getHeader gives null and a hostname-prepending rule
			// matches against "null" followed by the URI.
			if (currentRule.matches(request.getRequestURI(), request.getHeader("Host"), urlWithParameters)) {
				return type == TYPE_INCLUDE ? new IncludeExcludeListDecision(true, currentRule, type) : new IncludeExcludeListDecision(false, currentRule, type);
			}
		}

		/* If we're here, we've got no match. Return the opposite of the match given by our settings. */
		return type == TYPE_INCLUDE ? new IncludeExcludeListDecision(false, null, type) : new IncludeExcludeListDecision(true, null, type);
	}

	/**
	 * Whether the request passes this list.
	 *
	 * @param request
	 *            the request
	 * @return true, if successful
	 */
	public boolean passes(HttpServletRequest request) {
		return getDecision(request).getResult();
	}
}
