package com.valbevan.fusionreactor.plugin.deadlock;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * This class provides helper methods for ThreadInfo and
 * is intended to be compatible with Java5 and Java6.
 */
public class ThreadInfoUtility {


    /**
     * Wrapper method for getThreadInfo method with 1 line stack trace depth.
     *
     * Throws any exception that the inner methods does.
     *
     * @param threadId
     */
    public static ThreadInfo getThreadInfoJava6IfNot5(long threadId) throws Throwable {
        // Delegates with a depth of 1, so only the Java5 fallback is limited to the top stack
        // frame; the Java6 call always returns the full stack trace.
        return getThreadInfoJava6IfNot5(threadId, 1);
    }

    /**
     * Gets the thread info the Java6 way (including locked monitors and
     * synchronizers) and falls back to the Java5 way if that fails.
     *
     * Throws any exception from inner methods.
     *
     * @param threadId
     * @param maxDepth stack trace depth used by the Java5 fallback
     */
    public static ThreadInfo getThreadInfoJava6IfNot5(long threadId, int maxDepth) throws Throwable {

        ThreadInfo threadInfo=null;

        // The three-argument call asks for locked monitors and synchronizers; a JVM that lacks it
        // or does not support that monitoring throws, and control passes to the single-id call.
        try {
            // Java6 way of getting thread info
            threadInfo=ManagementFactory.getThreadMXBean().getThreadInfo(new long[]{threadId}, true, true)[0];
        } catch (Throwable t) {
            // This fallback returns no lock ownership data, so the formatters and counters below
            // take their Throwable path and yield empty or zero results for it.
            try {
                // Java5 way of getting thread info
                threadInfo=ManagementFactory.getThreadMXBean().getThreadInfo(threadId, maxDepth);
            } catch (Throwable t2) {
                // Only the second failure reaches the caller; the first Throwable is discarded.
                throw t2;
            }
        }
        // Can be null when the thread no longer exists, because both calls report a dead thread
        // that way rather than throwing.
        return threadInfo;
    }

    /**
     * Get locked synchronizers and format them for use in notifications.
     * <p/>
     * This will add a maximum of 'maxAmount' of locked synchronizers to the string.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     */
    public static String getLockedSynchronizersAndFormatForNotifications(ThreadInfo ti, int maxAmount) {

        StringBuilder lockedMonitors = new StringBuilder();

        try {

            LockInfo[] lockInfo = ti.getLockedSynchronizers();

            // A maxAmount of zero or less adds no entries, yet any non-empty list still gets the
            // trailing dots.
            for (int j = 0; j < lockInfo.length && j < maxAmount; j++) {

                // Entries are joined with no separator, e.g. two locks give " - locked <12> (a X)
                // - locked <34> (a Y)".
                lockedMonitors.append(" - locked "
                        + "<" + lockInfo[j].getIdentityHashCode() + "> "
                        + "(a "
                        + lockInfo[j].toString()
                        + ")");
            }

            //Append dots (...) if there were more locks in the list than the number set as maxAmount
            lockedMonitors.append(lockInfo.length > maxAmount ? "..." : "");

        } catch (Throwable e) {
            // Could be a java5 which does not have the information
            return "";
        }

        // The Throwable path also covers a null ti, returning "" instead of propagating.
        return lockedMonitors.toString();
    }

    /**
     * Get locked monitors and format them for use in notifications.
     * <p/>
     * This will add a maximum of 'maxAmount' of locked monitors to the string.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     */
    public static String getLockedMonitorsAndFormatForNotifications(ThreadInfo ti, int maxAmount) {

        StringBuilder lockedMonitors = new StringBuilder();

        try {

            MonitorInfo[] monitorInfo = ti.getLockedMonitors();


            // The same limit rules as for synchronizers apply: with maxAmount 2 and 5 monitors,
            // two entries are followed by "...".
            for (int j = 0; j < monitorInfo.length && j < maxAmount; j++) {

                lockedMonitors.append(" - locked "
                        + "<" + monitorInfo[j].getIdentityHashCode() + "> "
                        + "(a "
                        + monitorInfo[j].toString()
                        + ")");
            }

            //Append dots (...) if there were more locks in the list than the number set as maxAmount
            lockedMonitors.append(monitorInfo.length > maxAmount ? "..." : "");

        } catch (Throwable e) {
            // Could be a java5 which does not have the information
            return "";
        }

        return lockedMonitors.toString();
    }

    /**
     * Get locked synchronizers and format them for use in logs.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     * @return "\"\"" or "\""2488329273:<some name>,123987234:<some name without>\""
     */
    public static String getLockedSynchronizersAndFormatForLogs(ThreadInfo ti) {

        StringBuilder lockedMonitors = new StringBuilder();

        try {
            LockInfo[] monitorInfo = ti.getLockedSynchronizers();

            // Each entry ends in a comma, e.g. "12:X,34:Y,", and the last comma is removed after
            // the loop.
            for (int j = 0; j < monitorInfo.length; j++) {

                lockedMonitors.append(monitorInfo[j].getIdentityHashCode()
                        + ":"
                        + monitorInfo[j].toString()
                        + ","
                );
            }

        } catch (Throwable e) {
            // Could be a java5 which does not have the information
            return "\"\"";
        }

        String ret;
        // An empty builder means no locks were held; the result is then a pair of quotes, the same
        // value the Throwable path returns.
        if (lockedMonitors.length() == 0) {
            ret = "\"\"";
        } else {
            // remove last comma
            lockedMonitors.deleteCharAt(lockedMonitors.length() - 1);
            ret = "\"" + lockedMonitors.toString() + "\"";
        }

        return ret;
    }

    /**
     * Get locked monitors and format them for use in logs.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     * @return "\"2488329273:<some name>,123987234:<some name without>\""
     */
    public static String getLockedMonitorsAndFormatForLogs(ThreadInfo ti) {

        StringBuilder lockedMonitors = new StringBuilder();

        try {
            MonitorInfo[] monitorInfo = ti.getLockedMonitors();

            // The list is not truncated here, unlike the notification formatters, so every monitor
            // is written out.
            for (int j = 0; j < monitorInfo.length; j++) {

                lockedMonitors.append(monitorInfo[j].getIdentityHashCode()
                        + ":"
                        + monitorInfo[j].toString()
                        + ","
                );
            }

        } catch (Throwable e) {
            // Could be a java5 which does not have the information
            return "\"\"";
        }

        String ret;
        if (lockedMonitors.length() == 0) {
            ret = "\"\"";
        } else {
            // remove last comma
            lockedMonitors.deleteCharAt(lockedMonitors.length() - 1);
            ret = "\"" + lockedMonitors.toString() + "\"";
        }

        return ret;
    }

    /**
     * Get how many locked monitors there is for this thread.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     * @return Count number of locked monitors
     */
    public static int getNumberOfLockedMonitors(ThreadInfo ti) {

        try {
            // Failures, including a null ti, count as 0, so the caller cannot tell them apart from
            // a thread that holds no monitors.
            return ti.getLockedMonitors().length;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Get how many locked synchronizers there is for this thread.
     * <p/>
     * This should never throw an exception.
     *
     * @param ti
     * @return Count number of locked synchronizers
     */
    public static int getNumberOfLockedSynchronizers(ThreadInfo ti) {

        try {
            return ti.getLockedSynchronizers().length;
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * Gets the identity hash code of the lock the thread is waiting on,
     * or an empty string if there is none.
     *
     * @param ti
     */
    public static String getLocksIdentityHashCode(ThreadInfo ti) {

        String hash = "";
        try {
            // getLockInfo returns null for a thread that is not blocked or waiting; the resulting
            // exception is swallowed and the empty string stays.
            hash = String.valueOf(ti.getLockInfo().getIdentityHashCode());
        } catch (Throwable t2) {
        }

        return hash;
    }

    /**
     * Formats a stack trace as a quoted, comma separated string.
     *
     * @param st
     */
    public static String formatStackTrace(StackTraceElement[] st) {
        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        // A null array throws here, since this method, unlike the others, does not catch.
        for (int i = 0; i < st.length; i++) {
            sb.append("at " + st[i].toString() + ",");
        }

        // remove last comma
        if (st.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append("\"");
        return sb.toString();

    }
}
