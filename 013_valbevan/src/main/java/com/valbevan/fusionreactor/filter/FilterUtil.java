package com.valbevan.fusionreactor.filter;

/**
 * Helpers for the values the settings pages write back into their forms.
 */
public class FilterUtil {

    private FilterUtil() {
    }

    /**
     * Escapes text for an HTML page or an attribute value: &amp;, &lt;, &gt;, double and single
     * quotes.
     *
     * @param text the text; null gives ""
     * @return the escaped text
     */
    public static String encodeHtml(String text) {
        return HttpTransactionXmlSerializer.encode(text);
    }
}
