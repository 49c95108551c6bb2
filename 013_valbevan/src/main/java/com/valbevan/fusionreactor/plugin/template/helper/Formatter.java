package com.valbevan.fusionreactor.plugin.template.helper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formatting and escaping of values shown on pages and in e-mails.
 * <p>
 * Date formats are created per call, since SimpleDateFormat is not thread safe. The full date/time format is
 * also used to store dates as text and parse them back, so its pattern must not change.
 */
public class Formatter {

    private static final String FULL_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm:ss";
    private static final String ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String EMAIL_DATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss";

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private Formatter() {
    }

    // ---------------------------------------------------------------- numbers

    /**
     * Groups the integer digits in thousands: "1234567.5" gives "1,234,567.5". Text that is not a number is
     * returned unchanged.
     */
    public static String addCommas(String number) {
        if (number == null) {
            return "";
        }
        String s = number.trim();
        int start = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
        int end = s.indexOf('.');
        if (end < 0) {
            end = s.length();
        }
        if (end - start <= 3) {
            return s;
        }
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return s;
            }
        }
        StringBuilder out = new StringBuilder(s.substring(0, start));
        String digits = s.substring(start, end);
        int lead = digits.length() % 3;
        if (lead > 0) {
            out.append(digits, 0, lead);
        }
        for (int i = lead; i < digits.length(); i += 3) {
            if (out.length() > start) {
                out.append(',');
            }
            out.append(digits, i, i + 3);
        }
        return out.append(s.substring(end)).toString();
    }

    public static String addCommas(long number) {
        return addCommas(String.valueOf(number));
    }

    public static String addCommas(int number) {
        return addCommas(String.valueOf(number));
    }

    /**
     * @return the value rounded to the nearest whole number
     */
    public static long round(double value) {
        return Math.round(value);
    }

    /**
     * @return the value rounded half up to the given number of decimal places
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * @return the number in the text rounded to a whole number, or the text itself when it is not a number
     */
    public static String round(String value) {
        if (value == null) {
            return "";
        }
        try {
            return String.valueOf(Math.round(Double.parseDouble(value.trim())));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * @return the value rounded to a whole number with thousands grouped, e.g. 1234.6 gives "1,235"
     */
    public static String formatAsRoundedString(double value) {
        return addCommas(round(value));
    }

    public static String formatAsRoundedString(long value) {
        return addCommas(value);
    }

    /**
     * @param percent a percentage (0 to 100)
     * @return the percentage with one decimal place, e.g. "12.3%"
     */
    public static String formatAsPercentage(double percent) {
        return formatAsPercentage(percent, false);
    }

    /**
     * @param percent      a percentage (0 to 100)
     * @param twoDecimals  true for two decimal places ("99.95%"), false for one ("99.9%")
     */
    public static String formatAsPercentage(double percent, boolean twoDecimals) {
        if (Double.isNaN(percent) || Double.isInfinite(percent)) {
            return "0%";
        }
        return newDecimalFormat(twoDecimals ? "0.00" : "0.0").format(percent) + "%";
    }

    /**
     * @return the byte count in megabytes
     */
    public static double toMBs(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    /**
     * @return the byte count as megabytes with two decimals and grouped thousands, e.g. "1,024.50"
     */
    public static String formatMB(long bytes) {
        return getMbFormatter().format(toMBs(bytes));
    }

    /**
     * @return the format for megabyte values: two decimals, grouped thousands
     */
    public static DecimalFormat getMbFormatter() {
        return newDecimalFormat("#,##0.00");
    }

    /**
     * @return the byte count with grouped thousands, e.g. "1,048,576 bytes"
     */
    public static String formatBytes(long bytes) {
        return addCommas(bytes) + " bytes";
    }

    private static DecimalFormat newDecimalFormat(String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    // ---------------------------------------------------------------- dates and durations

    /**
     * @return the format "yyyy-MM-dd HH:mm:ss", used for display and for dates stored as text
     */
    public static DateFormat getFullDateTimeFormat() {
        return new SimpleDateFormat(FULL_DATE_TIME_PATTERN);
    }

    /**
     * @return the format "yyyy-MM-dd"
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat(DATE_PATTERN);
    }

    /**
     * @return the format "HH:mm:ss"
     */
    public static DateFormat getTimeFormat() {
        return new SimpleDateFormat(TIME_PATTERN);
    }

    /**
     * @return the ISO 8601 format "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     */
    public static DateFormat getIsoDateFormat() {
        return new SimpleDateFormat(ISO_DATE_PATTERN);
    }

    /**
     * @return date and time, "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatDataTime(Date date) {
        return date == null ? "" : getFullDateTimeFormat().format(date);
    }

    /**
     * @return the date, "yyyy-MM-dd"
     */
    public static String formatDate(Date date) {
        return date == null ? "" : getDateFormat().format(date);
    }

    /**
     * @return the time of day, "HH:mm:ss"
     */
    public static String formatTime(Date date) {
        return date == null ? "" : getTimeFormat().format(date);
    }

    /**
     * @return the date as written in e-mails, e.g. "Tue, 3 Mar 2015 14:05:00"
     */
    public static String formatDateForEmail(Date date) {
        return date == null ? "" : new SimpleDateFormat(EMAIL_DATE_PATTERN, Locale.ENGLISH).format(date);
    }

    /**
     * @return the duration as hours, minutes, seconds and milliseconds, e.g. "01:02:03.004"
     */
    public static String formatDurationInMs(long ms) {
        return formatDurationInMs(ms, true);
    }

    /**
     * @param ms         a duration in milliseconds
     * @param showMillis whether to append the milliseconds
     * @return the duration as "HH:mm:ss" or "HH:mm:ss.SSS"; hours are not limited to 24
     */
    public static String formatDurationInMs(long ms, boolean showMillis) {
        boolean negative = ms < 0;
        long rest = Math.abs(ms);
        long hours = rest / HOUR;
        rest %= HOUR;
        long minutes = rest / MINUTE;
        rest %= MINUTE;
        long seconds = rest / SECOND;
        long millis = rest % SECOND;
        StringBuilder sb = new StringBuilder();
        if (negative) {
            sb.append('-');
        }
        sb.append(pad(hours, 2)).append(':').append(pad(minutes, 2)).append(':').append(pad(seconds, 2));
        if (showMillis) {
            sb.append('.').append(pad(millis, 3));
        }
        return sb.toString();
    }

    /**
     * The same as {@link #formatDurationInMs(long, boolean)}: plain ASCII that mail clients show unchanged.
     */
    public static String formatDurationInMsEmailSafe(long ms, boolean showMillis) {
        return formatDurationInMs(ms, showMillis);
    }

    /**
     * @return the duration in words, e.g. "1 Day, 2 Hours, 3 Minutes, 4 Seconds"; units that are zero are left out
     */
    public static String formatLongAsUpTimeString(long ms) {
        return formatLongAsUpTimeString(ms, "0 Seconds", true, 4);
    }

    /**
     * @param ms           a duration in milliseconds
     * @param zeroText     the text for a duration under one second
     * @param skipZeroUnits whether to leave out units that are zero (else all units from the largest non-zero down)
     * @param maxUnits     the most units to show, largest first
     */
    public static String formatLongAsUpTimeString(long ms, String zeroText, boolean skipZeroUnits, int maxUnits) {
        long rest = Math.abs(ms);
        long[] sizes = {DAY, HOUR, MINUTE, SECOND};
        String[] names = {"Day", "Hour", "Minute", "Second"};
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < sizes.length && parts.size() < maxUnits; i++) {
            long n = rest / sizes[i];
            rest %= sizes[i];
            if (n == 0 && (skipZeroUnits || parts.isEmpty())) {
                continue;
            }
            parts.add(n + " " + names[i] + (n == 1 ? "" : "s"));
        }
        if (parts.isEmpty()) {
            return zeroText;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String pad(long value, int width) {
        String s = String.valueOf(value);
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    // ---------------------------------------------------------------- text and escaping

    /**
     * Escapes the characters that are special in HTML text and attributes; null gives "".
     */
    public static String htmlEscape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #htmlEscape(String)}; null gives null.
     */
    public static String unEscapeHTML(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&#039;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /**
     * Escapes text for a JavaScript string literal, also safe inside an HTML attribute; null gives "".
     */
    public static String jsEscape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '<':
                    sb.append("\\u003C");
                    break;
                case '>':
                    sb.append("\\u003E");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * URL-encodes text as UTF-8; null gives "".
     */
    public static String urlEscape(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Decodes URL-encoded UTF-8 text; text that is not validly encoded is returned as it is. Null gives null.
     */
    public static String urlUnEscape(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * @return the text, or "" for null
     */
    public static String nullSafeHTML(String text) {
        return text == null ? "" : text;
    }

    public static String nullSafeHTML(long value) {
        return String.valueOf(value);
    }

    /**
     * Cuts text longer than the given length and marks the cut with "...".
     */
    public static String truncate(String text, int length) {
        if (text == null || text.length() <= length) {
            return text;
        }
        return text.substring(0, Math.max(0, length)) + "...";
    }

    /**
     * Writes stack frames as HTML, one indented line per frame.
     *
     * @param frames         the frames
     * @param escape         whether to HTML-escape the frames
     * @param decompileLinks whether to link each frame to the decompiler page at its class and line
     */
    public static String stackTraceToFormattedHtml(StackTraceElement[] frames, boolean escape, boolean decompileLinks) {
        StringBuilder sb = new StringBuilder();
        if (frames != null) {
            for (StackTraceElement element : frames) {
                if (sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append(frame(element, escape, decompileLinks));
            }
        }
        return sb.toString();
    }

    /**
     * Writes a throwable's stack trace as HTML: its description in bold, then one indented line per frame, then the
     * same for each cause ("Caused by: ...").
     *
     * @param throwable      the throwable
     * @param escape         whether to HTML-escape the descriptions and frames
     * @param decompileLinks whether to link each frame to the decompiler page at its class and line
     */
    public static String stackTraceToFormattedHtml(Throwable throwable, boolean escape, boolean decompileLinks) {
        StringBuilder sb = new StringBuilder();
        Throwable t = throwable;
        int depth = 0;
        while (t != null && depth++ < 20) {
            if (sb.length() > 0) {
                sb.append("<br/>Caused by: ");
            }
            String head = t.toString();
            sb.append("<b>").append(escape ? htmlEscape(head) : head).append("</b>");
            for (StackTraceElement element : t.getStackTrace()) {
                sb.append("<br/>").append(frame(element, escape, decompileLinks));
            }
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }

    private static String frame(StackTraceElement element, boolean escape, boolean decompileLinks) {
        String line = String.valueOf(element);
        String text = escape ? htmlEscape(line) : line;
        if (decompileLinks && element != null) {
            text = "<a class='decompileLink' href='" + Link.reactorCommand("decompile", "&classname="
                    + urlEscape(element.getClassName()) + "&lineNo=" + element.getLineNumber()) + "'>" + text + "</a>";
        }
        return "&nbsp;&nbsp;&nbsp;&nbsp;at " + text;
    }
}
