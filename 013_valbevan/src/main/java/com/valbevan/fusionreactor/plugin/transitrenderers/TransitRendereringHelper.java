package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.List;

/**
 * Helpers for pages that show transactions in table rows.
 */
public class TransitRendereringHelper {

    /**
     * Reads a property of a transaction as text.
     *
     * @param txn  the transaction
     * @param name the property path, e.g. "QueryString"
     * @return the property as text, or null if the transaction does not hold it
     */
    public static String getPropertyFromTransaction(BaseTransaction txn, String name) {
        Object value = txn.getPropertyUnsafe(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Writes the short decorations of every context attached to the transaction, HTML-escaped, one line each
     * (lines separated by "&lt;br/&gt;").
     *
     * @param txn the transaction
     * @return the decorations, or empty text if the transaction has none
     */
    public static String putContextShorts(BaseTransaction txn) {
        StringBuilder sb = new StringBuilder();
        List<Context> contexts = txn.getContexts();
        for (Context context : contexts) {
            String[] shorts = context.getShortDecoration();
            if (shorts == null) {
                continue;
            }
            for (String s : shorts) {
                if (s == null || s.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append(Formatter.htmlEscape(s));
            }
        }
        return sb.toString();
    }
}
