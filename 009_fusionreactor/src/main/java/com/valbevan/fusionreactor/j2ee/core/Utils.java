/*
 * Small shared helpers for HTTP-style responses. They parse GMT date headers with one shared
 * formatter and escape HTML special characters. They also collect the class names in an
 * exception's cause chain.
 */
package com.valbevan.fusionreactor.j2ee.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class Utils
{
	public final static String MIME_HTML = "text/html;charset=UTF-8";

	/**
	 * Matches dates such as "Tue, 3 Jun 2008 11:05:30 GMT". The US locale keeps day and month
	 * names in English whatever the default locale is.
	 */
	public static SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	static
	{
		// Setting the zone to GMT makes parsed times independent of the server's zone.
		gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static Date dateParse(String hdr)
	throws ParseException
	{
		// SimpleDateFormat is not thread-safe, so parsing is serialized on the shared instance.
		synchronized (gmtFrmt)
		{
			return gmtFrmt.parse(hdr);
		}
	}

	/**
	 * Escape &amp;, &lt;, &gt; and double quotes as HTML entities
	 * 
	 */
	public static String htmlEscape(String html)
	{
		// Null passes through unchanged.
		if (html == null)
			return null;
		StringBuffer escaped = new StringBuffer();
		String append = new String("");
		String lt = new String("&lt;");
		String quot = new String("&quot;");
		String amp = new String("&amp;");
		String gt = new String("&gt;");
		int fromIndex = 0;
		int foundIndex = html.length();
		int searchIndex = 0;
		int ampersand = 0x26;
		int greaterThan = 0x3E;
		int lessThan = 0x3C;
		int doubleQuotes = 0x22;
		boolean found = true;
		// Each pass finds the earliest of the four special characters; for example "a<b&" becomes
		// "a&lt;b&amp;".
		while ((found) && (fromIndex < html.length()))
		{
			// foundIndex starts each pass at the string length, so only a character before the end
			// can win. The four searches keep whichever special character comes first.
			found = false;
			// Check ampersand
			searchIndex = html.indexOf(ampersand, fromIndex);
			if (searchIndex != -1 && searchIndex < foundIndex)
			{
				foundIndex = searchIndex;
				found = true;
				append = amp;
			}
			// Check less than
			searchIndex = html.indexOf(lessThan, fromIndex);
			if (searchIndex != -1 && searchIndex < foundIndex)
			{
				foundIndex = searchIndex;
				found = true;
				append = lt;
			}
			// check greater than
			searchIndex = html.indexOf(greaterThan, fromIndex);
			if (searchIndex != -1 && searchIndex < foundIndex)
			{
				foundIndex = searchIndex;
				found = true;
				append = gt;
			}
			// check double quotes
			searchIndex = html.indexOf(doubleQuotes, fromIndex);
			if (searchIndex != -1 && searchIndex < foundIndex)
			{
				foundIndex = searchIndex;
				found = true;
				append = quot;
			}
			if (found)
			{
				escaped.append(html.substring(fromIndex, foundIndex));
				escaped.append(append);
				fromIndex = foundIndex + 1;
				// Resetting foundIndex lets the next pass find a later character. The loop stops
				// when a pass finds nothing or when fromIndex reaches the end.
				foundIndex = html.length();
			}
		}
		if (!found)
		{
			// The text after the last special character is added here. When the string ends with a
			// special character, the loop exits with found still true and nothing remains to copy.
			escaped.append(html.substring(fromIndex, html.length()));
		}
		return escaped.toString();
	}

	public static Set<String> getThrowableCauses(Throwable e)
	{
		Throwable currentThrowable = e;
		Set<String> result = new HashSet<String>();
		Throwable cause;
		while ((cause = currentThrowable.getCause()) != null && currentThrowable != cause)
		{
			currentThrowable = cause;
			result.add(cause.getClass().getName());
		}
		return result;
	}

}
