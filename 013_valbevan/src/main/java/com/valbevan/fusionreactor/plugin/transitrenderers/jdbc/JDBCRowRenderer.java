package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

/**
 * Helpers for rows that show JDBC transactions.
 */
public class JDBCRowRenderer {

    /**
     * The first frame of the stack trace recorded for a JDBC transaction: the frame of the application code that ran
     * the statement (the trace is filtered by the JDBC stack patterns when it is recorded).
     *
     * @param txn the JDBC transaction
     * @return the frame, HTML-escaped, or null if no stack trace was recorded
     */
    public static String getFirstStackFrame(BaseTransaction txn) {
        StackTraceElement[] trace = txn.getStackTrace();
        if (trace == null || trace.length == 0) {
            return null;
        }
        return Formatter.htmlEscape(trace[0].toString());
    }
}
