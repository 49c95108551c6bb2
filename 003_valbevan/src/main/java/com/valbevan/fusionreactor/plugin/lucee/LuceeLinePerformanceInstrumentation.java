/*
 * Records per-line execution time for Lucee pages, with one tracker per thread. A request thread
 * calls initializeThreadTracker, then setCurrentLineNo each time a line starts, then
 * finishThreadTracker. Each of the last two calls charges the time since the previous call to the
 * previously recorded line in the shared source manager. Metrics are read back through dump,
 * getLineMetrics and getSourceLineMetrics. Turning tracking on or off adds or removes the class
 * file transformer, wipes the metrics and restarts the Lucee engine by reflection; the single
 * instance comes from createInstance, which copies in the state held by
 * LuceeLinePerformanceManager.
 */
package com.valbevan.fusionreactor.plugin.lucee;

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

public class LuceeLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {
    /**
     * Logging is on whenever the __FR_AGENT_DEBUG system property is set, whatever its value; it
     * is read once when the class loads.
     */
    private static final String LINE_LOGGING = System.getProperty("__FR_AGENT_DEBUG");
    /**
     * Accumulated per-file, per-line timings, shared by all threads that report lines.
     */
    private ISourceManager sourceManager = new SourceManager();
    /**
     * Keyed by thread id. This is a plain HashMap, so every access to it is made while holding its
     * lock.
     */
    private HashMap<Long, IThreadTracker> threadTrackers = new HashMap();
    /**
     * Lock for the check-and-create of instance in createInstance.
     */
    private static final Object SINGLETON = new Object();
    /**
     * Static, but assigned in the constructor, which createInstance runs at most once.
     */
    private static Instrumentation inst = null;
    private static ClassFileTransformer transformer;
    private boolean isShuttingDown;
    private static LuceeLinePerformanceInstrumentation instance;
    /**
     * Lets setActive skip a request that matches the current registration state.
     */
    private boolean isTransformerActive = false;
    /**
     * Used to look up Lucee's engine factory class in clearClassCache.
     */
    private static ClassLoader classLoader;

    private LuceeLinePerformanceInstrumentation(Instrumentation instrumentation, ClassFileTransformer cftransfomer) {
        inst = instrumentation;
        transformer = cftransfomer;
    }

    // identity helper, returns its argument unchanged
    public static int returnInt(int i) {
        return i;
    }

    /**
     * Returns the singleton instance. If the instance has not been initialized a new one is created.
     */
    public static LuceeLinePerformanceInstrumentation createInstance(Instrumentation instrumentation,
                                                                     ClassFileTransformer cftransformer) {
        synchronized (SINGLETON) {
            if (instance == null) {
                instance = new LuceeLinePerformanceInstrumentation(instrumentation, cftransformer);

                // The manager's setActive forwards only to an existing instance, so a state set
                // before this point is picked up here.
                boolean active = LuceeLinePerformanceManager.getInstance().isActive();
                if (active) {
                    instance.setActive(true);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the singleton instance.
     * If the instance has not been initialized <code>null</code> is returned.
     */
    public static LuceeLinePerformanceInstrumentation getInstance() {
        return instance;
    }

    public void setCurrentLineNo(Integer ln, String className, String path, long currentNanoTime) {
        IThreadTracker tk;
        synchronized (threadTrackers) {
            // The lock covers only the map access; afterwards the tracker is used only by the
            // thread whose id is its key.
            tk = threadTrackers.get(Thread.currentThread().getId());
        }
        // No tracker means initializeThreadTracker was not called for this thread, or
        // finishThreadTracker already removed it, so nothing is recorded.
        if (tk == null) {
            if (LINE_LOGGING != null) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "Exiting LuceeLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
            }
            return;
        }

        // A null class name means this is the first line since initialization, so there is no
        // earlier line to charge.
        if (tk.getClassName() != null) {
            if (tk.getLineNumber() == ln && tk.getClassName().equals(className)) {
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        currentNanoTime - tk.getNanoTime(), false);
            } else { // a new line has started
                // This passes the previous line's class, path and number. The elapsed time
                // therefore goes to the line just finished.
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        currentNanoTime - tk.getNanoTime(), true);
            }
        }

        // This becomes the start of the next interval, measured by the next setCurrentLineNo or
        // finishThreadTracker.
        tk.setNanoTime(currentNanoTime);
        tk.setClassName(className);
        tk.setPath(path);
        tk.setLineNumber(ln.intValue());

        if (LINE_LOGGING != null) {
            FusionLoggerServiceHook.getLogger().log("pointcuts",
                    "LuceeLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path + " ClassName: " + className
                            + " LineNumber: " + ln + " Time: " + currentNanoTime);
        }
    }

    /**
     * Stores a blank tracker (time 0, no class, path or line) for the current thread, reusing an
     * existing one. The blank class name makes the next setCurrentLineNo record nothing.
     */
    public void initializeThreadTracker() {
        Thread t = Thread.currentThread();
        IThreadTracker tk;
        synchronized (threadTrackers) {
            tk = threadTrackers.get(t.getId());
        }
        if (tk == null) {
            tk = new ThreadTracker(0L, null, null, 0);
        } else {
            tk.setNanoTime(0L);
            tk.setClassName(null);
            tk.setPath(null);
            tk.setLineNumber(0);
        }

        // The get and put are separate locked blocks; only the current thread uses its own id as a
        // key here, so no other call changes this entry in between.
        synchronized (threadTrackers) {
            threadTrackers.put(t.getId(), tk);
        }
    }

    /**
     * Removes the current thread's tracker, then charges the time since its last line to that line
     * with false. Nothing is recorded without a tracker or when its path is null.
     */
    public void finishThreadTracker(long currentNanoTime) {
        Thread t = Thread.currentThread();
        IThreadTracker tk;
        synchronized (threadTrackers) {
            tk = threadTrackers.get(t.getId());
        }
        if (tk == null) {
            return;
        }

        synchronized (threadTrackers) {
            threadTrackers.remove(t.getId());
        }

        if (tk.getPath() == null) {
            return;
        }
        sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                currentNanoTime - tk.getNanoTime(), false);
    }

    public String dump() {
        StringBuffer output = new StringBuffer();

        Object[] sourceFiles = sourceManager.getSourceFiles();
        for (int i = 0; i < sourceFiles.length; i++) {
            ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);
            long totalPageExecutionTime = 0L;
            long averageLineExecutionTime = 1L;

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber).getNanoTime();
            }

            if (sourceLineMetrics.getLines().length > 0)
                averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;

            for (Object lineNumber : sourceLineMetrics.getLines()) {

                ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
                // Each line's share is a percentage of the file's total: with a 2000 ns total, a
                // 500 ns line shows 25.0. A zero total is replaced by 1 so the division stays
                // defined.
                output.append(
                        (String) sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " ("
                                + ((double) lineMetric.getNanoTime() / (totalPageExecutionTime > 0L ? totalPageExecutionTime : 1L)) * 100.0
                                + ") <br>");
            }
        }

        // The listing is printed to standard output as well as returned.
        System.out.println(output.toString());

        return output.toString();
    }

    public Object[] getSourceFiles() {
        return sourceManager.getSourceFiles();
    }

    /**
     * Returns null, not an empty map, when the file has no metrics; otherwise a new map from line
     * number to metric.
     */
    public Map<Integer, ILineMetric> getLineMetrics(String file) {
        Map<Integer, ILineMetric> lineMet = new HashMap();
        ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
        if (sourceLineMetrics == null) {
            if (LINE_LOGGING != null) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "LuceeLinePerformanceInstrumentation#getLineMetrics," +
                        "No metrics found for: " + file);
            }
            return null;
        }
        for (Object lineNumber : sourceLineMetrics.getLines()) {

            ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
            lineMet.put((Integer) lineNumber, lineMetric);
        }
        return lineMet;
    }

    public ISourceLineMetrics getSourceLineMetrics(String file) {
        return sourceManager.getSourceLineMetrics(file);
    }

    public void reset(Object path) {
        sourceManager.reset(path);
    }

    public void reset() {
        sourceManager.reset();
    }

    public void clear() {
        sourceManager.clear();
    }

    public void remove(Object path) {
        sourceManager.remove(path);
    }

    public void classLineNumber(int line, String className) {
        sourceManager.classLineNumber(line, className);
    }

    public boolean hasTrackedClassLineNumber(int line, String className) {
        return sourceManager.hasTrackedClassLineNumber(line, className);
    }

    public void addTransformer() {
        // Removing first keeps the transformer from being registered twice when this runs while it
        // is already added.
        inst.removeTransformer(transformer);
        inst.addTransformer(transformer);
        clearClassCache();
        isTransformerActive = true;
    }

    public void removeTransformer() {
        inst.removeTransformer(transformer);
        clearClassCache();
        isTransformerActive = false;
    }

    /**
     * Only the first non-null loader is kept; later calls are ignored.
     */
    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null) {
            classLoader = cl;
        }
    }

    public void isShuttingDown(boolean shuttingDown) {
        isShuttingDown = shuttingDown;
    }

    /**
     * Clears and resets all metrics, then reaches Lucee's engine factory through the stored class
     * loader and calls getInstance, getCFMLEngineFactory and _restart by reflection. Any exception
     * there is caught and dropped.
     */
    public void clearClassCache() {
        // Do not clear the class cache on shutdown
        if (isShuttingDown) {
            return;
        }

        LuceeLinePerformanceInstrumentation instance = LuceeLinePerformanceInstrumentation.getInstance();
        // reset the source tracker
        instance.clear();
        instance.reset();

        // restart Lucee to clear class cache
        try {
            // Passing false loads the class without running its static initializer.
            Class<?> cfmlEngineFactoryClazz = Class.forName("lucee.loader.engine.CFMLEngineFactory", false, classLoader);

            Method getInstance = cfmlEngineFactoryClazz.getDeclaredMethod("getInstance");
            if (!getInstance.isAccessible()) {
                getInstance.setAccessible(true);
            }

            final Object cfmlEngineInstance = getInstance.invoke(null);

            Method getCFMLEngineFactory = cfmlEngineInstance.getClass().getDeclaredMethod("getCFMLEngineFactory");
            if (!getCFMLEngineFactory.isAccessible()) {
                getCFMLEngineFactory.setAccessible(true);
            }

            Object cfmlEngineFactory = getCFMLEngineFactory.invoke(cfmlEngineInstance);

            Method restart = cfmlEngineFactory.getClass().getDeclaredMethod("_restart");
            if (!restart.isAccessible()) {
                restart.setAccessible(true);
            }

            restart.invoke(cfmlEngineFactory);

            if (LINE_LOGGING != null) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "LuceeLinePerformanceInstrumentation#clearClassCache,"
                        + "Cleared Lucee class cache");
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void setActive(boolean state) {
        // A request matching the current state returns early, so repeated calls neither
        // re-register the transformer nor restart Lucee.
        if (isTransformerActive && state) {
            return;
        }

        if (!isTransformerActive && !state) {
            return;
        }

        if (state) {
            addTransformer();
        } else {
            removeTransformer();
        }
    }
}
