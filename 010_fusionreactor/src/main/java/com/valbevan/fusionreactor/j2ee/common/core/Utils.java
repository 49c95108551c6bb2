package com.valbevan.fusionreactor.j2ee.common.core;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils {
	public static String logFileVersion = IFusionLoggerService.LOG_VERSION;

	static final String doubleQuote = "\"";
	static final String escapedDoubleQuote = "\"\"";

	/**
	 * SimpleDateFormat is not thread-safe, so parsing locks the shared formatter.
	 */
	public static Date dateParse(String hdr) throws ParseException {
		synchronized (gmtFrmt) {
			return gmtFrmt.parse(hdr);
		}
	}

	// HTTP date format, always in GMT

	public static SimpleDateFormat gmtFrmt;
	static {
		// The US locale keeps the day and month names in English, whatever the default locale.
		gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Escapes the html special characters &amp;, &lt;, &gt; and &quot;
	 *
	 * @param html
	 *          html to be escaped.
	 * @return Escaped html string.
	 */
	public static String htmlEscape(String html) {

		if (html == null) {
			return null;
		}

		StringBuffer escaped = new StringBuffer();
		String append = new String("");
		String lt = new String("&lt;");
		String quot = new String("&quot;");
		String amp = new String("&amp;");
		String gt = new String("&gt;");
		int fromIndex = 0;
		int foundIndex = html.length();
		int searchIndex = 0;
		int ampersand = '&';
		int greaterThan = '>';
		int lessThan = '<';
		int doubleQuotes = '"';

		boolean found = true;

		// Each pass finds the earliest of the four special characters from fromIndex, copies the
		// text before it, and appends its entity. For example, "a<b" becomes "a&lt;b".
		while ((found) && (fromIndex < html.length())) {
			found = false;
			searchIndex = html.indexOf(ampersand, fromIndex);
			if ((searchIndex != -1) && (searchIndex < foundIndex)) {
				foundIndex = searchIndex;
				found = true;
				append = amp;
			}
			searchIndex = html.indexOf(lessThan, fromIndex);
			if ((searchIndex != -1) && (searchIndex < foundIndex)) {
				foundIndex = searchIndex;
				found = true;
				append = lt;
			}
			searchIndex = html.indexOf(greaterThan, fromIndex);
			if ((searchIndex != -1) && (searchIndex < foundIndex)) {
				foundIndex = searchIndex;
				found = true;
				append = gt;
			}

			searchIndex = html.indexOf(doubleQuotes, fromIndex);
			if ((searchIndex != -1) && (searchIndex < foundIndex)) {
				foundIndex = searchIndex;
				found = true;
				append = quot;
			}

			if (found) {
				escaped.append(html.substring(fromIndex, foundIndex));
				escaped.append(append);
				fromIndex = foundIndex + 1;
				foundIndex = html.length();
			}
		}
		// When no special character remains, the rest of the string is copied unchanged.
		if (!found) {
			escaped.append(html.substring(fromIndex, html.length()));
		}

		return escaped.toString();
	}

	/**
	 * Convenience method for getting a set of cause classnames for a throwable
	 *
	 * @param e
	 *          throwable to use
	 * @return A set of class names
	 */
	public static Set<String> getThrowableCauses(Throwable e) {
		// Collects the class names of the causes, not of e itself. A null e throws.
		Throwable currentThrowable = e;
		Throwable cause;
		Set<String> result = new HashSet<String>();
		while ((cause = currentThrowable.getCause()) != null) {
			// Stops on a throwable that is its own cause, so the loop cannot spin forever.
			if (currentThrowable == cause) {
				break;
			}
			currentThrowable = cause;
			result.add(cause.getClass().getName());
		}
		return result;
	}

	/**
	 * Spaces become plus signs so the value stays a single token. A null or empty string is
	 * written as two double quotes.
	 */
	public static String toLogString(String string) {
		if (string != null && string.length() > 0) {
			if (string.indexOf(" ") != -1) {
				return string.replace(' ', '+');
			} else {
				return string;
			}
		} else
			return "\"\"";
	}

	public static String escapeQuotes(String s) {
		if (s == null) {
			return null;
		}
		int sLength = s.length();
		StringBuffer sb = null;
		int c = 0;
		int i = 0;
		int x = 0;
		while ((i = s.indexOf(Utils.doubleQuote, i)) > -1) {
			i++;
			c++;
		}
		if (c == 0) {
			return s;
		}

		// The capacity allows one extra character for each quote that gets doubled.
		sb = new StringBuffer(sLength + c);
		int j = 0;

		while ((x = s.indexOf(Utils.doubleQuote, j)) > -1) {
			sb.append(s.substring(j, x));
			sb.append(Utils.escapedDoubleQuote);
			j = x + 1;
		}
		sb.append(s.substring(j));

		return sb.toString();

	}

	/**
	 * Only strings that contain a quote are wrapped in quotes. Other strings go through
	 * toLogString.
	 */
	public static String toLogQuotedString(String string) {
		if (string != null && string.length() > 0) {
			// quotes inside the string are doubled before it is wrapped in quotes
			if (string.indexOf('"') != -1) {
				return "\"" + escapeQuotes(string) + "\"";
			} else {
				return toLogString(string);
			}
		} else
			return "\"\"";
	}
}
