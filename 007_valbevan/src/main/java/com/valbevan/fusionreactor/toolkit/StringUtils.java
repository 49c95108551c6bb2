package com.valbevan.fusionreactor.toolkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * String utility methods.
 *
 */
public class StringUtils {

    /**
     * Convert the given <code>String</code> to title case (where the first letter of each word is capitalized and the rest of the letters are in lowercase).
     * The words are joined without separators.
     *
     * @param str the original <code>String</code>
     *
     * @return the <code>String</code> converted to title case
     */
    public static String toTitleCase(String str) {
        // Null and empty strings are returned unchanged.
        if ((str == null) || str.isEmpty()) {
            return str;
        }

        StringBuilder rv = new StringBuilder();
        // Splits on the default tokenizer delimiters (space, tab, newline, carriage return, form
        // feed), which are all dropped. "hello WORLD" gives "HelloWorld".
        StringTokenizer strtok = new StringTokenizer(str);

        while (strtok.hasMoreTokens()) {
            String word = strtok.nextToken();
            String firstLetter = word.substring(0, 1);
            String restOfWord = word.substring(1);
            rv.append(firstLetter.toUpperCase()).append(restOfWord.toLowerCase());
        }

        return rv.toString();
    }

    public static final String DOUBLE_QUOTE = "\"";

    public static final String ESCAPED_DOUBLE_QUOTE = "\"\"";

    /**
     * Replaces spaces in the given string with '+'. If the given string contains a space, it is replaced with a '+' character and returned. The original string is
     * returned otherwise.
     *
     * @param string the string
     *
     * @return the string with its spaces replaced with '+'
     */
    public static String toLogString(String string) {
        if ((string == null) || (string.length() <= 0)) {
            return ESCAPED_DOUBLE_QUOTE;
        }
        // The test is > 0, so a string whose only space is at index 0, such as " x", is returned
        // unchanged.
        if (string.indexOf(" ") > 0) {
            return string.replace(' ', '+');
        }
        return string;
    }

    /**
     * Surrounds the specified string with quotes. If the specified string contains a quotes then they are escaped. If <code>string</code> is <code>null</code> or
     * its <code>lenth</code> is <code>0</code> then the value of <code>ESCAPED_DOUBLE_QUOTE</code> is returned.
     *
     * @param string     the string
     *
     * @return the quoted string
     */
    public static String toQuotedString(String string) {
        if ((string == null) || (string.length() <= 0)) {
            return ESCAPED_DOUBLE_QUOTE;
        }
        return DOUBLE_QUOTE + escapeQuotes(string) + DOUBLE_QUOTE;
    }

    /**
     * Surrounds the specified string with quotes if the string contains a double quote, escaping the quotes. Otherwise the string is converted with
     * {@link StringUtils#toLogString}. If <code>string</code> is <code>null</code> or
     * its <code>lenth</code> is <code>0</code> then the value of <code>ESCAPED_DOUBLE_QUOTE</code> is returned.
     */
    public static String toLogQuotedString(String string) {
        if ((string == null) || (string.length() <= 0)) {
            return ESCAPED_DOUBLE_QUOTE;
        }
        // Strings containing a quote are quoted and escaped. For example a"b gives "a""b".
        if (string.contains(DOUBLE_QUOTE)) {
            return toQuotedString(string);
        }

        return toLogString(string);
    }

    /**
     * Takes a string as input, examines it for double quotes characters, creates a string buffer, replaces any instance of a double quote with two double quotes,
     * and then returns the result to its caller.
     *
     * @param s a string that needs to be examined for double quote characters.
     *
     * @return the same string received as input, except any double quote characters found are replaced by two double quote characters.
     */
    public static String escapeQuotes(String s) {
        if (null == s) {
            return null;
        }

        int sLength = s.length();
        StringBuffer sb = null;
        int c = 0;
        int i = 0;

        // First pass counts the quotes so the buffer can be sized exactly. Each quote adds one
        // character, so "a"b" (length 4, 2 quotes) needs 6.
        while ((i = s.indexOf(DOUBLE_QUOTE, i)) > -1) {
            i++;
            c++;
        }

        if (c == 0) {
            return s;
        }

        sb = new StringBuffer(sLength + c);

        int j;
        // Copies the text between quotes and writes each quote doubled. i ends just after the last
        // quote, and the tail is appended below.
        for (i = 0, j = 0;
             (j = s.indexOf(DOUBLE_QUOTE, i)) > -1;
             i = j + 1) {
            sb.append(s.substring(i, j));
            sb.append(ESCAPED_DOUBLE_QUOTE);
        }
        sb.append(s.substring(i));

        return sb.toString();
    }

    private enum ESubstringState {
        UNCHECKED,
        USE_NATIVE,
        USE_SAFE
    }

    /**
     * The current state of the substring logic.
     */
    private static ESubstringState SUBSTRING_STATE = ESubstringState.UNCHECKED;

    static {
        // Chosen once at class load; UNCHECKED is never left in place.
        if (JavaUtils.isAtLeastJava7()) {
            SUBSTRING_STATE = ESubstringState.USE_NATIVE;
        } else {
            SUBSTRING_STATE = ESubstringState.USE_SAFE;
        }
    }

    /**
     * Return a substring by copying the underlying array. This ensures that if the substring is the last part of the original string then we can garbage collect
     * the original string. Used to get around Java6 issues
     *
     * @param input the original string
     * @param start start of substring
     * @param end   end of the substring
     *
     * @return the substring copied
     */
    public static String substringSafe(String input, int start, int end) {
        // On USE_SAFE, new String(...) forces a separate copy of the characters.
        switch (SUBSTRING_STATE) {
            case USE_NATIVE:
                return input.substring(start, end);
        }
        // must be USE_SAFE
        return new String(input.substring(start, end));
    }

    /**
     * Same as {@link #substringSafe(String, int, int)}
     */
    public static String substringSafe(StringBuilder input, int start, int end) {
        switch (SUBSTRING_STATE) {
            case USE_NATIVE:
                return input.substring(start, end);
        }
        // must be USE_SAFE
        return new String(input.substring(start, end));
    }

    /**
     * Get the stack trace as a string.
     */
    public static String printStackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Used to convert a string key into a title cased version. Whitespace, underscores and, if <code>dotIsSep</code> is set, dots become spaces and the first
     * letter of each word is title cased, for example test_string will become Test String
     */

    public static String convertKey(String str, boolean dotIsSep) {
        boolean newWord = true;
        char[] buffer = str.toCharArray();
        for (int i = 0; i < buffer.length; i++) {
            char chr = buffer[i];
            if (Character.isWhitespace(chr) || (dotIsSep && chr == '.') || chr == '_') {
                newWord = true;
                buffer[i] = ' ';
            } else {
                if (newWord) {
                    buffer[i] = Character.toTitleCase(chr);
                    newWord = false;
                }
            }
        }
        return new String(buffer);
    }

}
