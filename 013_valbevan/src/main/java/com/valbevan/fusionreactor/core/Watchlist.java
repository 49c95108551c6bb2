package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

/**
 * <p> Maintains a list of pattern matching rules for URLs (based on the request- or query-string). Requests which should be tracked by FusionReactor may be
 * handled exclusively by the watchlist (the type can be set to "exclude" everything except for matching patterns) or be blacklisted to the inverse (the type can
 * be set to exclude everything matching the specified patterns).</p>
 *
 * <p> These configuration settings are set as follows;
 * <code>
 * reactor.watchlist.count = &lt;number of rules&gt;
 * reactor.watchlist.meaning = [INCLUDE | EXCLUDE]
 * reactor.watchlist.&lt;number&gt;.regex = [TRUE | FALSE]
 * reactor.watchlist.&lt;number&gt;.string = &lt;rule&gt;
 * reactor.watchlist.&lt;number&gt;.prepend_hostname = [TRUE | FALSE]
 * reactor.watchlist.&lt;number&gt;.append_parameters = [TRUE | FALSE]
 * </code>
 */
public class Watchlist {

	/**
	 * Whether this Watchlist has been configured.
	 */
	private boolean isConfigured;

	/**
	 * The watchlist is of type include.
	 */
	private final static int TYPE_INCLUDE = 0;

	/**
	 * The watchlist is of type exclude.
	 */
	private final static int TYPE_EXCLUDE = 1;

	/**
	 * The watchlist type is Include or Exclude. Configuration defaults to Exclude unless otherwise asked.
	 */
	private int type = TYPE_INCLUDE;

	/**
	 * Becomes true if one of the rules to be used in matching the watchlist needs to know the query parameters as well. If these are not needed, FusionReactor
	 * will not bother constructing this string which is faster.
	 */
	private boolean atLeastOneRuleRequiresParameterMatch = false;

	/**
	 * The watchlist rules loaded.
	 */
	WatchlistRule[] rules;

	/**
	 * Constructs a watchlist based on a Configuration.
	 *
	 * @param inConfig - Configuration
	 * @throws ConfigurationInvalidException - if the regex is invalid
	 */
	public Watchlist(Configuration inConfig) throws ConfigurationInvalidException {
		// Any invalid regex rule makes construction fail with ConfigurationInvalidException.
		configure(inConfig);
	}

	/**
	 * Acts as a null constructor.
	 */
	public Watchlist() {
		// NO-OP
	}

	/**
	 * Returns the watchlist to its initialized state.
	 */
	public void zero() {
		// Type and rules are left as they are. isTrackable only checks isConfigured first, so
		// after this call every request is tracked again.
		isConfigured = false;
		atLeastOneRuleRequiresParameterMatch = false;
	}

	/**
	 * Returns whether the watchlist has been configured.
	 *
	 * @return boolean - true if the watchlist has been configured
	 */
	public boolean isConfigured() {
		return isConfigured;
	}

	/**
	 * Logs messages to the console regarding the watchlist.
	 */
	public void outputStartupMessages() {
		// An empty rule list in include mode still prints "disabled", even though isTrackable then
		// rejects every request.
		if (isConfigured && rules != null && rules.length > 0) {
			FusionReactor.log(new StringBuffer()
					.append("Watchlist is enabled in ")
					.append(decodeType(type))
					.append(" mode with ")
					.append(rules.length)
					.append(" rule(s).")
					.toString());

			for (int i = 0; i < rules.length; i++) {
				FusionReactor.log(new StringBuffer().append("Watchlist rule ").append(i).append(": ").append(rules[i].toString())
						.toString());
			}

		}
		else {
			FusionReactor.log("Watchlist is disabled - all requests will be tracked.");
		}
	}

	public static String decodeType(int type) {
		switch (type) {
			case TYPE_INCLUDE:
				return "include";
			case TYPE_EXCLUDE:
				return "exclude";
			default:
				return "unknown";
		}
	}

	/**
	 * Configures the watchlist based on a Configuration instance.
	 *
	 * @param inConfiguration - Configuration
	 * @throws ConfigurationInvalidException - if any regex patterns are invalid.
	 */
	public void configure(Configuration inConfiguration) throws ConfigurationInvalidException {

		// parse parameters
		int count = inConfiguration.getIntValue("reactor.watchlist.count", 0);

		// INCLUDE selects include mode; anything else means exclude
		String meaningString = inConfiguration.getStringValue("reactor.watchlist.meaning", "EXCLUDE");
		// Any value other than INCLUDE, in any case, selects exclude mode, including typos.
		if (meaningString.equalsIgnoreCase("INCLUDE")) {
			type = TYPE_INCLUDE;
		}
		else {
			type = TYPE_EXCLUDE;
		}

		// now do the rules
		WatchlistRule[] newRules = new WatchlistRule[count];

		// Rules keep their configuration index order, which is also their evaluation order; a
		// count of 0 leaves an empty rules array.
		for (int i = 0; i < count; i++) {

			boolean isRegex = inConfiguration.getBooleanValue(
					new StringBuffer().append("reactor.watchlist.").append(i).append(".regex").toString(), false);

			// There is no default here. A missing string reaches WatchlistRule as-is, and the
			// later equals or regex compile relies on it being set.
			String string = inConfiguration.getStringValue(
					new StringBuffer().append("reactor.watchlist.").append(i).append(".string").toString());

			boolean prependHostname = inConfiguration.getBooleanValue(
					new StringBuffer().append("reactor.watchlist.").append(i).append(".prepend_hostname").toString(), false);

			boolean appendParams = inConfiguration.getBooleanValue(
					new StringBuffer().append("reactor.watchlist.").append(i).append(".append_parameters").toString(),
					false);

			// The flag is only ever set, not cleared, so reconfiguring with fewer parameter rules
			// still builds parameter strings.
			if (appendParams) {
				atLeastOneRuleRequiresParameterMatch = true;
			}

			// If a regex is invalid, the exception leaves the previous rules array and
			// isConfigured unchanged.
			newRules[i] = new WatchlistRule(isRegex, string, prependHostname, appendParams);
		}

		rules = newRules;

		// set it to configured
		isConfigured = true;
	}

	/**
	 * Returns whether the specified request is trackable by the watchlist. If the watchlist is not configured properly, this solely returns true.
	 *
	 * @param request - HttpServletRequest
	 * @return whether the request is trackable by the watchlist
	 */
	public boolean isTrackable(HttpServletRequest request) {

		// If the filter had been set to Exclude and there are no rules, return
		// that all pages are not handled by the filter. This is how the
		// configuration file indicates that all traffic should be handled.
		// If the filter is set to 'Include' and there are no rules, return
		// that no pages are handled by the filter.
		// If the filter is not configured, return that all pages should be
		// handled.
		if (!isConfigured) {
			// An unconfigured watchlist tracks everything.
			return true;
		}
		else if (rules == null || rules.length == 0) {
			// No rules: include mode tracks nothing and exclude mode tracks everything.
			return type == TYPE_INCLUDE ? false : true;
		}

		// figure out whether we will ever need to build the URL
		// together with its parameters or not.
		String urlWithParameters = null;
		StringBuffer paramString = null;
		// Parameter strings are built only when some rule needs them, which skips this work on the
		// common path.
		if (atLeastOneRuleRequiresParameterMatch) {
			paramString = new StringBuffer();

			// Building a string like : p1=val1&p2=val2&p2=val2b
			Iterator i = request.getParameterMap().entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				String[] values = (String[]) entry.getValue();
				// Repeated keys yield one pair per value. For example, p2 with values a and b
				// gives "p2=a&p2=b".
				for (int j = 0; j < values.length; j++) {
					paramString.append((String) entry.getKey());
					paramString.append("=");
					paramString.append(values[j]);
					paramString.append("&");
				}
			}
			// Drop the trailing '&' char
			if (paramString.length() > 0) {
				paramString.deleteCharAt(paramString.length() - 1);
				// A request with parameters gives "/path?p1=v1"; with none it falls back to the
				// bare URI and no '?' is added.
				urlWithParameters = new StringBuffer()
						.append(request.getRequestURI())
						.append("?")
						.append(paramString.toString())
						.toString();
			}
			else {
				urlWithParameters = request.getRequestURI();
			}
		}

		// The first matching rule decides the result, so later rules are not consulted.
		for (int i = 0; i < rules.length; i++) {
			WatchlistRule currentRule = rules[i];
			// The Host header may be null; a rule that prepends the hostname would then append the
			// text "null".
			if (currentRule.matches(request.getRequestURI(), request.getHeader("Host"), urlWithParameters)) {
				return type == TYPE_INCLUDE ? true : false;
			}
		}
		// No rule matched, so the outcome is the inverse of a match.
		return type == TYPE_INCLUDE ? false : true;
	}

	/**
	 * Rules for the watchlist. These rules are to be evaluated in order.
	 */
	class WatchlistRule {

		/**
		 * Is the string a regex.
		 */
		final boolean isRegex;
		/**
		 * Should the hostname be prepended to the string.
		 */
		final boolean prependHostname;
		/**
		 * Should the parameters be appended to the string.
		 */
		final boolean appendParameters;
		/**
		 * The string.
		 */
		final String string;
		/**
		 * The regex pattern to match.
		 */
		final Pattern compiledPattern;

		/**
		 * Constructs an actual rule.
		 * @param isRegex - Is the string a regex.
		 * @param string - The string to apply.
		 * @param prependHostname - Should the hostname be prepended.
		 * @param appendParameters - Should the parameters be appended.
		 * @throws ConfigurationInvalidException - If the regex is invalid.
		 */
		WatchlistRule(boolean isRegex, String string, boolean prependHostname, boolean appendParameters)
				throws ConfigurationInvalidException {
			this.isRegex = isRegex;
			this.string = string;
			this.prependHostname = prependHostname;
			this.appendParameters = appendParameters;

			if (isRegex) {
				try {
					// Compiled once at configuration time, so an invalid pattern is reported then
					// rather than on each request.
					this.compiledPattern = Pattern.compile(string);
				}
				catch (PatternSyntaxException pse) {
					throw new ConfigurationInvalidException(pse);
				}
			}
			else {
				this.compiledPattern = null;
			}
		}

		/**
		 * Returns true if the match string matches the URL (when prepending hostname?) according to the criteria of this rule.
		 *
		 * @param url - String
		 * @param hostname - String
		 * @param urlWithParameters - String (contains the parameters)
		 * @return boolean - true if the match string matches the URL (when prepending hostname?) according to the criteria of this rule
		 */
		boolean matches(String url, String hostname, String urlWithParameters) {

			StringBuffer completeMatchString = new StringBuffer(255);

			// The hostname is joined directly to the path with no separator, for example
			// "example.com/app/page", and patterns must match that form.
			if (prependHostname) {
				completeMatchString.append(hostname);
			}

			if (appendParameters) {
				completeMatchString.append(urlWithParameters);
			}
			else {
				completeMatchString.append(url);
			}

			if (isRegex) {
				// matches() requires the whole string to match, not just a substring.
				return this.compiledPattern.matcher(completeMatchString.toString()).matches();
			}
			else {
				// simple string comparison
				return this.string.equals(completeMatchString.toString());
			}
		}

		/**
		 * Returns the rule as a string.
		 * @return String - The rule as a string.
		 */
		public String toString() {
			return new StringBuffer()
					.append("Matching '")
					.append(string)
					.append("', ")
					.append(this.isRegex ? "Regex" : "String Comparison")
					.append(", Prepend Hostname: ")
					.append(this.prependHostname)
					.append(", Append Parameters: ")
					.append(this.appendParameters)
					.toString();
		}
	}

}
