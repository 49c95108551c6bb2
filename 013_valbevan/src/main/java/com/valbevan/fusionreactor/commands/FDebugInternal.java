/*
 * Serves administrator-only debugging pages. doCommand checks the role, then dispatches on the
 * case-insensitive "command" parameter to one of four HTML dumps. dumpEventListeners lists the
 * registered listeners and testQueries lists the slowest JDBC request pairs. testJdbc prints JDBC
 * timing averages for a period given in seconds. testComparable sorts the finished requests by a
 * field or a no-arg method, chosen by reflection. Each page is built through write calls, and
 * parameter or exception text passes through escapeHtml first; an unknown command writes nothing.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.QueryRequestCouple;
import com.valbevan.fusionreactor.core.genericcomparator.GenericFieldComparator;
import com.valbevan.fusionreactor.core.genericcomparator.GenericMethodComparator;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;

public class FDebugInternal extends AbstractCommand {

    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        // The role check comes first, so a caller below Administrator gets
        // InsufficientPrivilegeException before any parameter is read.
        assertRoleAtLeast(Role.Administrator, "Internal Debugging");

        // Each branch re-reads and casts the parameter, and a missing command parameter makes this
        // first equalsIgnoreCase call throw NullPointerException.
        if(((String)parameters.get("command")).equalsIgnoreCase("dumpeventlisteners")) {
            this.dumpEventListeners();
        } else if(((String)parameters.get("command")).equalsIgnoreCase("testcomparable")) {
            this.testComparable();
        } else if(((String)parameters.get("command")).equalsIgnoreCase("testjdbc")) {
            this.testJdbc();
        } else if(((String)parameters.get("command")).equalsIgnoreCase("testqueries")) {
            this.testQueries();
        }
    }

    private void dumpEventListeners() {
        write("<pre>");

        FusionEventListener[] fels = FusionReactor.getEventListeners();
        for(int i = 0; i < fels.length; i++) {
            this.write(fels[i].toString());
            this.write("<br>");
        }
        write("</pre>");
    }

    private void testComparable() {
        String field = (String)parameters.get("field");
        String method = (String)parameters.get("method");

        // Mode 0 sorts by the named field; a null or empty field switches to mode 1, which sorts
        // by the named method instead.
        int mode = 0;

        if((field == null) || field.equals(""))
            mode = 1;

        write("Dumping FusionRequest history<br>");
        write("Mode is " + ((mode == 0) == true ? ("Field: " + escapeHtml(field)) : ("Method: " + escapeHtml(method) + "()")) + "<br><br>");

        // Making our own sorter
        synchronized(FusionReactor.finishedRequests) {
            // The lock on finishedRequests is held for the comparator setup, the array and the
            // whole listing, so code locking the same object cannot change the queue while the
            // page is written.
            try {
                Comparator gc;

                // The FusionRequest Class object is looked up only on the first sort and then kept
                // in the static fusionRequestClass for later calls.
                if(mode == 0)
                    gc = new GenericFieldComparator(
                            fusionRequestClass == null 
                            ? (fusionRequestClass = classForName("com.valbevan.fusionreactor.core.FusionRequest"))
                                    : fusionRequestClass,
                                    field);
                else
                    gc = new GenericMethodComparator(
                            fusionRequestClass == null
                            ? (fusionRequestClass = classForName("com.valbevan.fusionreactor.core.FusionRequest"))
                                    : fusionRequestClass,
                                    method);

                FusionRequest[] requestsList = FusionReactor.finishedRequests.toArray();
                Arrays.sort(requestsList, gc);

                write("<br><br><pre>");
                for(int i = 0; i < requestsList.length; i++) {
                    write(requestsList[i].toString() + "<br>");
                }
                write("</pre>");
            } catch(Exception e) {
                // Any failure, including reflection errors from the comparators, is rendered into
                // the page instead of propagating.
                rawExceptionDumper(e);
            }
        }
    }

    private void rawExceptionDumper(Throwable e) {
        // Starts with </pre> to close a preformatted block the listing may have left open, so the
        // exception heading is not shown as preformatted text.
        write("</pre><br><b>Exception: " + e.getClass().getName() + "</b><br><br>");
        write("<br>" + escapeHtml(e.getMessage()) + "<br>");

        StringWriter sw = new StringWriter(256);

        // The autoflushing PrintWriter collects the full stack trace into sw, so it can be escaped
        // and written as one block.
        e.printStackTrace(new PrintWriter(sw, true));

        write("<pre>" + escapeHtml(sw.getBuffer().toString()) + "</pre>");
    }

    private static String escapeHtml(String s) {
        // A null input, such as a missing parameter or an exception without a message, comes back
        // as the text "null" instead of failing.
        if(s == null)
            return "null";
        // Capacity is only a starting size; each escaped character grows the buffer, so "a<b"
        // becomes "a&lt;b", six characters from three.
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only these five characters are replaced; for example Tom & "Jerry" becomes Tom &amp;
            // &quot;Jerry&quot;.
            switch(c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void testJdbc() {
        String requiredSecondsString = (String)parameters.get("period");

        if(requiredSecondsString == null) {
            write("Parameter 'period' was not provided.");
            return;
        }

        // A non-numeric period throws NumberFormatException out of this method, since it is not
        // caught here.
        int requiredSeconds = Integer.parseInt(requiredSecondsString);

        write("<h1>JDBC Overall Metrics</h1><br>");
        write("Total JDBC queries run since server start: " + FusionReactor.jdbcMetricAverages.getOverallQueryCount() + "<br>");
        write("Average time spent in JDBC query execution since start: " + FusionReactor.jdbcMetricAverages.getOverallMeanJDBCTime() + "<br>");

        float meanTime = FusionReactor.jdbcMetricAverages.getMeanJDBCTime(requiredSeconds);
        String meanTimeString;

        // getMeanJDBCTime reports its two failure cases as sentinels. It returns -2 when the
        // tracked data does not reach back the requested seconds, and -1 when the period is more
        // than the tracking queue can aggregate. Any other value is printed as the mean.
        if(meanTime == -2f)
            meanTimeString = new String("<i>Data underflow: Tracking queue does not extend back " + requiredSeconds + "s.</i>");
        else if(meanTime == -1f)
            meanTimeString = new String("<i>Request overflow: Tracking queue does not support aggregating data for your selected period.</i>");
        else
            meanTimeString = new String(String.valueOf(meanTime));

        write("Average time spent in JDBC query execution (last " + requiredSeconds + "s): " + meanTimeString);

    }

    private void testQueries() {
        QueryRequestCouple[] qr = PageMetrics.jdbcGetSlowestRequestList();

        write("<pre>");
        // Inside the pre block, newlines rather than <br> tags separate the lines.
        write("N: " + qr.length + ", (Max " + PageMetrics.jdbcGetSlowestRequestListMaxSize() + ")\n");
        write("Ref data: " + PageMetrics.jdbcDebugReferenceData());

        for(int i = 0; i < qr.length; i++) {
            // String.valueOf turns a null statement into "null" before escaping; each row shows
            // its index, request id and result-set elapsed time.
            write(i + "]  FRID: " + qr[i].getRequest().getRequestId() + " (" + qr[i].getJdbcMetric().getTotalResultSetElapsedTime() + "ms) " + escapeHtml(String.valueOf(qr[i].getJdbcMetric().getStatement())) + "\n");
        }
    }

    /**
     * Cache of the FusionRequest Class used by testComparable, null until the first sort fills it.
     */
    static Class fusionRequestClass;

    /**
     * Version of Class.forName that converts ClassNotFoundException into something
     * else that we can re-throw without declaring.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, so the cast is needed to throw the unchecked
            // NoClassDefFoundError with the original exception kept as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
