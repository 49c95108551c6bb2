/*
 * Collects per-line execution times for instrumented ColdFusion classes, and switches the class
 * file transformer that feeds those calls on and off. One instance is built by createInstance and
 * reached through getInstance. A thread must call initializeThreadTracker, then setCurrentLineNo
 * for each line it reaches, then finishThreadTracker. Each gap between two calls is booked to the
 * earlier line in the shared source manager, which dump and getLineMetrics then read. setActive,
 * addTransformer and removeTransformer register the transformer with the JVM Instrumentation, drop
 * recorded metrics and clear the template class cache loaded through the stored class loader.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILineMetric;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.IThreadTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.SourceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ThreadTracker;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ColdFusionLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {

    /**
     * Logging only happens when this system property is set, whatever its value.
     */
    private static final String LINE_LOGGING = System.getProperty("__FR_AGENT_DEBUG");
    /**
     * Lock object guarding creation of the single instance.
     */
    private static final Object SINGLETON = new Object();
    /**
     * Static, so the constructor's arguments become shared state and stay fixed once the first
     * instance is created.
     */
    private static Instrumentation inst = null;
    private static ClassFileTransformer transformer;
    /**
     * Set once via setClassLoader; while it is null, clearClassCache skips the ColdFusion cache
     * flush.
     */
    private static ClassLoader classLoader;

    private static ColdFusionLinePerformanceInstrumentation instance;
    /**
     * Holds every recorded line metric; the reset, clear, remove and class line number methods
     * below just delegate to it.
     */
    private ISourceManager sourceManager = new SourceManager();

    /**
     * Trackers are keyed by thread id and kept in a plain HashMap; every access locks on the map.
     */
    private HashMap<Long, IThreadTracker> threadTrackers = new HashMap<Long, IThreadTracker>();
    /**
     * Records whether the transformer is currently registered, so setActive can skip switches that
     * change nothing.
     */
    private boolean isTransformerActive = false;

    private ColdFusionLinePerformanceInstrumentation(Instrumentation instrumentation, ClassFileTransformer cftransfomer) {
        inst = instrumentation;
        transformer = cftransfomer;
    }

    // Returns the given value unchanged
    public static int returnInt(int i) {
        return i;
    }

    /**
     * Later calls return the existing instance and ignore their arguments.
     */
    public static ColdFusionLinePerformanceInstrumentation createInstance(Instrumentation instrumentation, ClassFileTransformer cftransformer) {
        synchronized (SINGLETON) {
            if (instance == null) {
                instance = new ColdFusionLinePerformanceInstrumentation(instrumentation, cftransformer);
                // Picks up any state set on the manager before this instance existed. The instance
                // is assigned first because setActive reaches clearClassCache, which goes through
                // getInstance.
                boolean active = ColdFusionLinePerformanceManager.getInstance().isActive();
                if (active) {
                    instance.setActive(true);
                }
            }
        }
        return instance;
    }

    public static ColdFusionLinePerformanceInstrumentation getInstance() {
        // null until createInstance has been called
        return instance;
    }

    // Records the execution time of the line tracked for the current thread
    @Override
    public void setCurrentLineNo(Integer ln, String className, String path, long currentNanoTime) {
        // get the thread tracker
        IThreadTracker tk;
        synchronized (threadTrackers) {
            tk = threadTrackers.get(Long.valueOf(Thread.currentThread().getId()));
        }
        // No tracker means initializeThreadTracker was not called on this thread, or
        // finishThreadTracker already removed it, so the line is not recorded.
        if (tk == null) {
            if (LINE_LOGGING != null)
                FusionLoggerServiceHook.getLogger().log("pointcuts", "Exiting ColdFusionLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");

            return;
        }
        // A null class name means this is the first line since the tracker was initialised, so
        // there is no earlier line to book time to.
        if (tk.getClassName() != null) {
            // If we have a value
            if (tk.getLineNumber() == ln.intValue() && tk.getClassName().equals(className)) {
                // its the same as the call we are tracking right now
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
            } else {
                // the line is different, so book the time to the previous line and record a new hit
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
                sourceManager.track(className, path, ln, 0L, true);
            }
        }
        // reset the thread tracker time and line
        tk.setNanoTime(currentNanoTime);
        // The tracker now points at this line, so the next call or finishThreadTracker measures
        // its duration from currentNanoTime.
        tk.setClassName(className);
        tk.setPath(path);
        tk.setLineNumber(ln);
        if (LINE_LOGGING != null)
            FusionLoggerServiceHook.getLogger().log("pointcuts", "ColdFusionLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path +
                    " ClassName: " + className + " LineNumber: " + ln + " Time: " + currentNanoTime);
    }

    @Override
    public void initializeThreadTracker() {
        Thread t = Thread.currentThread();
        IThreadTracker tk;
        synchronized (threadTrackers) {
            tk = threadTrackers.get(Long.valueOf(t.getId()));
        }
        if (tk == null) {
            // A new tracker starts with a null class name and path, so the next setCurrentLineNo
            // and finishThreadTracker book nothing for the earlier interval.
            tk = new ThreadTracker(0L, null, null, 0);
        } else {
            // A reused tracker is reset to the same zero state as a new one, dropping any line
            // left from an earlier run on this thread.
            tk.setNanoTime(0L);
            tk.setClassName(null);
            tk.setPath(null);
            tk.setLineNumber(0);
        }
        synchronized (threadTrackers) {
            threadTrackers.put(Long.valueOf(t.getId()), tk);
        }
    }

    @Override
    public void finishThreadTracker(long currentNanoTime) {
        Thread t = Thread.currentThread();
        IThreadTracker tk;
        synchronized (threadTrackers) {
            tk = threadTrackers.get(Long.valueOf(t.getId()));
        }
        if (tk == null) {
            return;
        }
        // Removed before booking, so later setCurrentLineNo calls on this thread are ignored until
        // initializeThreadTracker runs again.
        synchronized (threadTrackers) {
            threadTrackers.remove(Long.valueOf(t.getId()));
        }

        // A null path means no line was reached since initialisation, so there is no open interval
        // to book.
        if (tk.getPath() == null) {
            return;
        }

        // Books the last line's time, from its stamp up to currentNanoTime.
        sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
    }

    @Override
    public String dump() {
        // Builds an HTML fragment with one entry per tracked line: the file, line number, metric
        // text and that line's share of the file's summed time, each ending in a break tag.
        StringBuffer output = new StringBuffer();
        Object[] sourceFiles = sourceManager.getSourceFiles();

        for (int i = 0; i < sourceFiles.length; i++) {
            ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);

            long totalPageExecutionTime = 0L;
            long averageLineExecutionTime = 1L;

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber).getNanoTime();
            }

            if (sourceLineMetrics.getLines().length > 0) {
                averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;
            }

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);

                // Example: if a file's lines total 2000 ns and this line has 500 ns, the
                // percentage is 25.0. A zero total divides by 1 instead of zero.
                output.append(((String) sourceFiles[i]) + ":" + lineNumber + " -> " + lineMetric.toString() + " (" + ((double) lineMetric.getNanoTime() / (totalPageExecutionTime > 0L ? totalPageExecutionTime : 1L) * 100.0D) +
                        ") <br>");
            }
        }

        return output.toString();
    }

    @Override
    public Object[] getSourceFiles() {
        return sourceManager.getSourceFiles();
    }

    @Override
    public Map<Integer, ILineMetric> getLineMetrics(String file) {
        Map<Integer, ILineMetric> lineMet = new HashMap<>();

        ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);

        // Files with no metrics yield null rather than an empty map.
        if (sourceLineMetrics == null) {
            if (LINE_LOGGING != null)
                FusionLoggerServiceHook.getLogger().log("pointcuts", "ColdFusionLinePerformanceInstrumentation#getLineMetrics,No metrics found for: " + file);

            return null;
        }

        // Entries are copied into a new map, but the metric objects themselves are shared with the
        // source manager.
        for (Object lineNumber : sourceLineMetrics.getLines()) {
            ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);

            lineMet.put((Integer) lineNumber, lineMetric);
        }

        return lineMet;
    }

    @Override
    public ISourceLineMetrics getSourceLineMetrics(String file) {
        return sourceManager.getSourceLineMetrics(file);
    }

    @Override
    public void reset(Object path) {
        sourceManager.reset(path);
    }

    @Override
    public void reset() {
        sourceManager.reset();
    }

    @Override
    public void clear() {
        sourceManager.clear();
    }

    @Override
    public void remove(Object path) {
        sourceManager.remove(path);
    }

    @Override
    public void classLineNumber(int line, String className) {
        sourceManager.classLineNumber(line, className);
    }


    @Override
    public boolean hasTrackedClassLineNumber(int line, String className) {
        return sourceManager.hasTrackedClassLineNumber(line, className);
    }

    @Override
    public void addTransformer() {
        // Remove any previously registered copy so the transformer is not added twice
        inst.removeTransformer(transformer);
        // Now add the transform
        inst.addTransformer(transformer);
        // Now clear the compiled classes, this will make sure the new transformer is applied to the compiled output
        clearClassCache();

        isTransformerActive = true;
    }

    @Override
    public void removeTransformer() {
        // Mirrors addTransformer: it deregisters the transformer, drops recorded metrics and
        // clears the template cache.
        inst.removeTransformer(transformer);
        clearClassCache();
        isTransformerActive = false;
    }

    @Override
    public void clearClassCache() {
        // Goes through the static instance rather than this; both are the same object, because the
        // private constructor is only called from createInstance.
        ColdFusionLinePerformanceInstrumentation instance = ColdFusionLinePerformanceInstrumentation.getInstance();
        // Recorded metrics are cleared first, so every switch on or off starts from empty data.
        instance.clear();

        if (classLoader != null) {
            try {
                // The ColdFusion class is resolved reflectively through the stored loader, and its
                // static clearClassCache is made accessible and invoked with no arguments.
                Class<?> templateClassLoader = Class.forName("coldfusion.runtime.TemplateClassLoader", true, classLoader);
                Method clearClassCacheMethod = templateClassLoader.getDeclaredMethod("clearClassCache");
                clearClassCacheMethod.setAccessible(true);
                clearClassCacheMethod.invoke(null, (Object[]) null);
                if (LINE_LOGGING != null)
                    FusionLoggerServiceHook.getLogger().log("pointcuts", "ColdFusionLinePerformanceInstrumentation#clearClassCache,Cleared ColdFusion class cache");
            } catch (Exception e) {
                // Any failure is printed and not rethrown, so addTransformer and removeTransformer
                // still update the active flag.
                e.printStackTrace();
            }
        }
    }

    // Only the first class loader supplied is kept
    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null)
            classLoader = cl;
    }


    @Override
    public void setActive(boolean state) {
        // Returns when the requested state already matches, so repeated calls neither register the
        // transformer twice nor clear the cache again.
        if ((state && isTransformerActive) ||
                (!state && !isTransformerActive))
            return;

        if (state) {
            addTransformer();
        } else {
            removeTransformer();
        }
    }
}
