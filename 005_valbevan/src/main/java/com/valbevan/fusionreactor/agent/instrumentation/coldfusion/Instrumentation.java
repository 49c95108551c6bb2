/*
 * Measures the time spent on each source line, per thread, and aggregates it by file and line. A
 * thread must call initializeThreadTracker first. Each setCurrentLineNo then charges the time
 * since the previous call to the previously reported line, and finishThreadTracker charges the
 * last line and discards the thread's tracker. Totals live in one shared SourceManager, which dump
 * renders as text, getLineMetrics reads and clear resets.
 */
package com.valbevan.fusionreactor.agent.instrumentation.coldfusion;

import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ThreadTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The type Instrumentation.
 */
public class Instrumentation {

    /**
     * Shared by every thread using this instance; its track methods are synchronized.
     */
    private SourceManager sourceManager = new SourceManager();

    /**
     * Keyed by thread id; every access is synchronized on the map itself.
     */
    private HashMap<Long, ThreadTracker> threadTrackers = new HashMap();

    public static int returnInt( int i ) {
        return i;
    }

    /**
     * Sets current line no.
     *
     * @param ln              the line number
     * @param className       the class name
     * @param currentNanoTime the current nano time
     */
    public void setCurrentLineNo(Integer ln, String className,long currentNanoTime) {
        Thread t = Thread.currentThread();
        ThreadTracker tk;
        synchronized (threadTrackers) { tk = threadTrackers.get(t.getId()); }

        // Without a tracker from initializeThreadTracker, the call is ignored.
        if (tk == null) {
            return;
        }

        if(tk.getPath() != null) {
            if((tk.getLineNumber() == ln) &&
               (tk.getPath().equals(className))) {
                sourceManager.trackNoCount(tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime());
            } else {
                sourceManager.track(tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime());
            }
        }

        // The current report becomes the start point of the next interval.
        tk.setNanoTime(currentNanoTime);
        tk.setPath(className);
        tk.setLineNumber(ln);
    }

    /**
     * Resets an existing tracker instead of allocating a new one; with no path set, the next
     * setCurrentLineNo records nothing and only starts timing.
     */
    public void initializeThreadTracker() {
        Thread t = Thread.currentThread();
        ThreadTracker tk;
        synchronized (threadTrackers) { tk = threadTrackers.get(t.getId()); }

        if (tk == null) {
            tk = new ThreadTracker(0,null,null,0);
        } else {
            tk.setNanoTime(0);
            tk.setPath(null);
            tk.setLineNumber(0);
        }

        synchronized (threadTrackers) { threadTrackers.put(t.getId(),tk); }
    }

    /**
     * Finish thread tracker.
     *
     * @param currentNanoTime the current nano time
     */
    public void finishThreadTracker(long currentNanoTime) {
        Thread t = Thread.currentThread();
        ThreadTracker tk;
        synchronized (threadTrackers) { tk = threadTrackers.get(t.getId()); }

        if (tk == null) {
            return;
        }

        // Removed before tracking, so the thread's entry is gone even when no line was ever
        // reported.
        synchronized (threadTrackers) { threadTrackers.remove(t.getId()); }

        if(tk.getPath() == null) {
            return;
        }

        sourceManager.track(tk.getPath(),tk.getLineNumber(),currentNanoTime - tk.getNanoTime());
    }

    /**
     * Dump string.
     *
     * @return the string
     */
    public String dump() {
        // Each entry shows the line's share of its file's total time as a percentage, dividing by
        // 1 when the total is 0; for example, lines with 30 and 70 ns show 30.0 and 70.0.
        StringBuffer output = new StringBuffer();

        Object[] sourceFiles = sourceManager.getSourceFiles();

        for(int i = 0; i < sourceFiles.length; i++) {
            SourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String)sourceFiles[i]);

            long totalPageExecutionTime = 0;
            long averageLineExecutionTime = 1;

            for(Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer)lineNumber).getNanoTime();
            }

            if(sourceLineMetrics.getLines().length > 0) {
                averageLineExecutionTime = totalPageExecutionTime / (sourceLineMetrics.getLines().length);
            }

            for(Object lineNumber : sourceLineMetrics.getLines()) {
                LineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer)lineNumber);

                output.append((String)sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " (" + ((double)lineMetric.getNanoTime() / (totalPageExecutionTime > 0 ? totalPageExecutionTime : 1) ) * 100.0 + ") <br>");
            }
        }

        return output.toString();
    }

    /**
     * Gets line metrics.
     *
     * @param file the file
     * @return the line metrics
     */
    public Map<Integer, LineMetric> getLineMetrics(String file) {
        // The returned map holds the same LineMetric objects, so later tracking stays visible
        // through it.
        Map<Integer, LineMetric> lineMet = new HashMap<Integer, LineMetric>();

        SourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);

        for(Object lineNumber : sourceLineMetrics.getLines()) {
            LineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer)lineNumber);
            lineMet.put((Integer)lineNumber,lineMetric);
        }

        return lineMet;
    }

    /**
     * Drops all collected metrics; per-thread trackers are untouched, so threads still in flight
     * keep reporting into fresh entries.
     */
    public void clear() {
        sourceManager.clear();
    }
}
