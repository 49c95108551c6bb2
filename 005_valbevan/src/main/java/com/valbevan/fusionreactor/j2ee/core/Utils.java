package com.valbevan.fusionreactor.j2ee.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
  public static final String MIME_HTML = "text/html;charset=UTF-8";

  // Shared format; access is synchronized on the instance itself
  public static SimpleDateFormat gmtFrmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

  static {
    gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Thread safe Date parsing, from a string.
   *
   * @param hdr
   *            The input string containing the date.
   * @return the date
   * @throws ParseException
   *             If the input is not a valid date.
   */
  public static Date dateParse(String hdr) throws ParseException {
    // SimpleDateFormat keeps mutable parse state, so concurrent parses must be serialised on the
    // shared instance.
    synchronized (gmtFrmt) {
      return gmtFrmt.parse(hdr);
    }
  }

  /**
   * This method converts characters in the input String to HTML entities. The
   * to-be-converted characters are: & < > " (ampersand, less-than,
   * greater-than, quotes)
   *
   * @param html
   *            The String to be html-escaped.
   * @return The escaped String, or null if input is null.
   */
  public static String htmlEscape(String html) {
    if (html == null) {
      return null;
    }

    StringBuffer escaped = new StringBuffer();
    String cand = new String("");
    String lt = new String("&lt;");
    String quot = new String("&quot;");
    String amp = new String("&amp;");
    String gt = new String("&gt;");
    int cur = 0;
    int pos = html.length();
    int tmp = 0;

    int chr1 = 0x0026; /* & */
    int chr2 = 0x003e; /* > */
    int chr3 = 0x003c; /* < */
    int chr4 = 0x0022; /* " */

    boolean found = true;
    // Each pass finds the earliest of the four special characters at or after cur; pos starts at
    // the string length so any hit beats it. E.g. "a<b&c" emits "a&lt;" then "b&amp;" then "c".
    while (found && cur < html.length()) {
      found = false;

      tmp = html.indexOf(chr1, cur);
      if (tmp != -1 && tmp < pos) {
        found = true;
        cand = amp;
        pos = tmp;
      }

      tmp = html.indexOf(chr3, cur);
      if (tmp != -1 && tmp < pos) {
        found = true;
        cand = lt;
        pos = tmp;
      }

      tmp = html.indexOf(chr2, cur);
      if (tmp != -1 && tmp < pos) {
        found = true;
        cand = gt;
        pos = tmp;
      }

      tmp = html.indexOf(chr4, cur);
      if (tmp != -1 && tmp < pos) {
        found = true;
        cand = quot;
        pos = tmp;
      }

      if (found) {
        escaped.append(html.substring(cur, pos));
        escaped.append(cand);
        // Resets pos so the next pass again searches the whole remainder.
        cur = pos + 1;
        pos = html.length();
      }
    }

    // Append the remainder after the last escaped character
    if (!found) {
      escaped.append(html.substring(cur, html.length()));
    }

    return escaped.toString();
  }

}
