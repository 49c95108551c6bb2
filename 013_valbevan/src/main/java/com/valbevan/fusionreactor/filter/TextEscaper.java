package com.valbevan.fusionreactor.filter;

/**
 * Escapes text for display in an HTML page.
 */
public class TextEscaper {

    private TextEscaper() {
    }

    /**
     * Escapes &amp;, &lt;, &gt; and double quotes as HTML entities.
     *
     * @param text the text; null gives null
     * @return the escaped text
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer escaped = new StringBuffer(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
