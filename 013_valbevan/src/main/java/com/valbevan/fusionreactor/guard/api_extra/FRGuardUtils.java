package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the request protection and the e-mails that report on requests.
 */
public class FRGuardUtils {

    /**
     * Builds the data of one request for an e-mail template. Each key is the given prefix followed by the name of the
     * value, e.g. with prefix "tr_": tr_id, tr_flavor, tr_url, tr_qs, tr_method, tr_ip, tr_status, tr_useragent,
     * tr_started, tr_duration, tr_cputime, tr_threadid and tr_threadname. Values that the transaction does not hold are
     * given as empty text, so the template always finds the key.
     *
     * @param txn       the transaction of the request
     * @param prefix    the text put before every key
     * @param escape    whether to HTML-escape the text values (true for HTML e-mails)
     * @param maxLength the longest a text value may be; longer values are cut and end with "..."
     * @return the request data, in a fixed key order
     */
    public static Map<String, Object> requestToEmailMap(BaseTransaction txn, String prefix, boolean escape, int maxLength) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        map.put(prefix + "id", String.valueOf(txn.getTransactionId()));
        map.put(prefix + "flavor", text(txn.getFlavor(), escape, maxLength));
        map.put(prefix + "url", text(txn.getDescription(), escape, maxLength));
        map.put(prefix + "qs", text(txn.getPropertyUnsafe("QueryString"), escape, maxLength));
        map.put(prefix + "method", text(txn.getPropertyUnsafe("Request/Method"), escape, maxLength));
        map.put(prefix + "ip", text(txn.getPropertyUnsafe("ClientAddress"), escape, maxLength));
        map.put(prefix + "status", text(txn.getPropertyUnsafe("StatusCode"), escape, maxLength));

        // Header names are stored as the client sent them.
        Object userAgent = txn.getPropertyUnsafe("Request/Header/User-Agent");
        if (userAgent == null) {
            userAgent = txn.getPropertyUnsafe("Request/Header/user-agent");
        }
        map.put(prefix + "useragent", text(userAgent, escape, maxLength));

        map.put(prefix + "started", formatStart(txn.getStartTime()));
        map.put(prefix + "duration", Formatter.formatDurationInMs(txn.getDuration()));
        long cpu = txn.getTransactionCPUTime();
        map.put(prefix + "cputime", cpu < 0 ? "" : Formatter.formatDurationInMs(cpu));
        map.put(prefix + "threadid", String.valueOf(txn.getThreadId()));
        map.put(prefix + "threadname", text(txn.getThreadName(), escape, maxLength));

        return map;
    }

    private static String text(Object value, boolean escape, int maxLength) {
        if (value == null) {
            return "";
        }
        String s = Formatter.truncate(String.valueOf(value), maxLength);
        return escape ? Formatter.htmlEscape(s) : s;
    }

    /**
     * @return the start time as written in e-mails; a transaction that has not started gives empty text
     */
    private static String formatStart(long time) {
        return time <= 0 ? "" : Formatter.formatDateForEmail(new Date(time));
    }
}
