/*
 * Measures per-line execution time for Railo pages by charging the time between successive line
 * reports on one thread to the earlier line. Each thread needs this call order:
 * initializeThreadTracker opens a tracker in threadTrackers, setCurrentLineNo runs for every line,
 * and finishThreadTracker closes the last interval and drops the tracker. All timings go to one
 * SourceManager, which dump, getLineMetrics and the reset and clear methods read or wipe.
 * setActive starts or stops profiling by registering or removing the class file transformer, and
 * each switch wipes the metrics and restarts the Railo engine factory by reflection.
 * createInstance must run before getInstance or clearClassCache are used.
 */
package com.valbevan.fusionreactor.plugin.railo;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILineMetric;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ILinePerformanceInstrumentation;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceLineMetrics;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ISourceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.IThreadTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.SourceManager;
import com.valbevan.fusionreactor.plugin.coldfusion.lineperformance.ThreadTracker;
import com.valbevan.fusionreactor.toolkit.cf.RailoUtils;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RailoLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {

    /**
     * Monitor guarding the one-time creation in createInstance.
     */
    private static final Object SINGLETON = new Object();
    /**
     * Static and replaced by each constructor call; addTransformer and removeTransformer use
     * whatever the latest constructor stored.
     */
    private static Instrumentation inst = null;
    private static ClassFileTransformer transformer;
    private static RailoLinePerformanceInstrumentation instance;
    /**
     * Loader that clearClassCache uses to look up the Railo engine factory class.
     */
    private static ClassLoader classLoader;
    /**
     * Shared store of line metrics for every thread; tracking, queries and resets all go through
     * it.
     */
    private ISourceManager sourceManager = new SourceManager();
    /**
     * Maps each thread id to its last line and start time; synchronized since several threads use
     * it concurrently.
     */
    private Map<Long, IThreadTracker> threadTrackers = Collections.synchronizedMap(new HashMap<Long, IThreadTracker>());
    /**
     * Volatile so setActive's change reaches threads calling initializeThreadTracker and
     * finishThreadTracker.
     */
    protected volatile boolean isTransformerActive = false;
    /**
     * When true, clearClassCache exits before clearing metrics or restarting the engine.
     */
    private boolean isShuttingDown;

    protected RailoLinePerformanceInstrumentation(Instrumentation instrumentation, ClassFileTransformer cftransfomer) {
        inst = instrumentation;
        transformer = cftransfomer;
    }

    public static int returnInt(int i) {
        return i;
    }

    /**
     * Creates the instance once under the lock; later arguments are ignored. The field is assigned
     * before setActive because addTransformer calls clearClassCache, which looks the object up
     * through getInstance.
     */
    public static RailoLinePerformanceInstrumentation createInstance(Instrumentation instrumentation, ClassFileTransformer cftransformer) {
        synchronized (SINGLETON) {
            if (instance == null) {
                instance = new RailoLinePerformanceInstrumentation(instrumentation, cftransformer);
                boolean active = RailoLinePerformanceManager.getInstance().isActive();
                if (active) instance.setActive(true);
            }
        }
        return instance;
    }

    /**
     * Null until createInstance has run.
     */
    public static RailoLinePerformanceInstrumentation getInstance() {
        return instance;
    }

    /**
     * Closes the interval opened by the previous call on this thread, then opens a new one at this
     * line. A first call after initializeThreadTracker finds a null class name and only records
     * the line.
     */
    public void setCurrentLineNo(Integer ln, String className, String path, long currentNanoTime) {
        IThreadTracker tk = threadTrackers.get(Thread.currentThread().getId());
        // Without a tracker nothing was open on this thread, so the report is ignored.
        if (tk == null){
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "Exiting RailoLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
            }
            return;
        }

        if (null != tk.getClassName()) {
            // The same line repeating counts as a continuation (flag false); any other line
            // charges the time to the previous line and records the new line with flag true. The
            // int-to-Integer compare unboxes ln, so a null ln throws here.
            if (tk.getLineNumber() == ln && tk.getClassName().equals(className)) {
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
            } else {
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
                sourceManager.track(className, path, ln, 0L, true);
            }

        }
        // Updated on every path, so the next call measures from currentNanoTime.
        tk.setNanoTime(currentNanoTime);
        tk.setClassName(className);
        tk.setPath(path);
        tk.setLineNumber(ln);
        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path + " ClassName: " + className + " LineNumber: " + ln + " Time: " + currentNanoTime);
        }
    }

    /**
     * Opens a request on this thread with a fresh tracker, or resets an existing one to no line
     * and time 0. Nothing happens while profiling is off, so a thread without an earlier tracker
     * has its line reports ignored.
     */
    public void initializeThreadTracker() {
        if (isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = threadTrackers.get(t.getId());
            if (tk == null) {
                tk = new ThreadTracker(0, null, null, 0);
            } else {
                tk.setNanoTime(0L);
                tk.setClassName(null);
                tk.setPath(null);
                tk.setLineNumber(0);
            }
            // Stores a new tracker, or the same object again when one was reused.
            threadTrackers.put(t.getId(), tk);
        }
    }

    /**
     * Charges the time from the last recorded line to currentNanoTime to that line with flag
     * false, then forgets the thread.
     */
    public void finishThreadTracker(long currentNanoTime) {
        if (isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = threadTrackers.get(t.getId());
            if (tk == null) {
                return;
            }
            // Dropped before the path check, so the entry goes away even when no line was seen.
            threadTrackers.remove(t.getId());

            // The null path set by initializeThreadTracker remains when no line followed, so there
            // is nothing to charge.
            if (null == tk.getPath()) {
                return;
            }

            sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), currentNanoTime - tk.getNanoTime(), false);
        }
    }

    /**
     * Returns a text report, one entry per tracked line ending in <br>, with the line's percentage
     * of its file's total nanoseconds. Example: 300 ns out of a 1,200 ns file prints 25.0, and a
     * zero total is divided as 1. Every file listed by the source manager must also return metrics
     * from it.
     */
    public String dump() {
        StringBuffer output = new StringBuffer();
        Object[] sourceFiles = sourceManager.getSourceFiles();
        for (int i = 0; i < sourceFiles.length; i++) {
            ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);
            long totalPageExecutionTime = 0, averageLineExecutionTime = 1;
            for (Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber).getNanoTime();
            }
            if (sourceLineMetrics.getLines().length > 0) {
                averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;
            }
            for (Object lineNumber : sourceLineMetrics.getLines()) {
                ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
                output.append((String) sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " (" + ((double) lineMetric.getNanoTime() / (totalPageExecutionTime > 0 ? totalPageExecutionTime : 1)) * 100 + ") <br>");
            }
        }
        return output.toString();
    }

    public Object[] getSourceFiles() {
        return sourceManager.getSourceFiles();
    }

    /**
     * Returns a new map from line number to the metric for a file, or null when
     * getSourceLineMetrics finds nothing.
     */
    public Map<Integer, ILineMetric> getLineMetrics(String file) {
        Map<Integer, ILineMetric> lineMet = new HashMap<Integer, ILineMetric>();
        ISourceLineMetrics sourceLineMetrics = getSourceLineMetrics(file);
        if (sourceLineMetrics == null) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#getLineMetrics,No metrics found for: " + file);
            }
            return null;
        }
        for (Object lineNumber : sourceLineMetrics.getLines()) {
            ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
            lineMet.put((Integer) lineNumber, lineMetric);
        }
        return lineMet;
    }

    /**
     * Tries the path as a key first, then the class name RailoUtils computes from it, and returns
     * that second result unchanged.
     */
    public ISourceLineMetrics getSourceLineMetrics(String file) {
        ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
        if (sourceLineMetrics != null) {
            return sourceLineMetrics;
        }

        String className = RailoUtils.toClassName(file);
        return sourceManager.getClassLineMetrics(className);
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

    public boolean hasTrackedClassLineNumber(int line, final String className) {
        return sourceManager.hasTrackedClassLineNumber(line, className);
    }

    /**
     * A ClassFileTransformer only sees classes defined after registration, so the engine restart
     * in clearClassCache follows addTransformer. The preceding remove prevents a double
     * registration on repeated calls. The flag is set last, after clearing finishes.
     */
    public void addTransformer() {
        inst.removeTransformer(transformer);
        inst.addTransformer(transformer);
        clearClassCache();
        isTransformerActive = true;
    }

    /**
     * Unregisters the transformer, clears metrics and the engine cache, and only then turns the
     * flag off; from then on initializeThreadTracker and finishThreadTracker are no-ops.
     */
    public void removeTransformer() {
        inst.removeTransformer(transformer);
        clearClassCache();
        isTransformerActive = false;
    }

    /**
     * Keeps the first non-null loader and ignores later ones.
     */
    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null) {
            classLoader = cl;
        }
    }

    public void isShuttingDown(boolean shuttingDown) {
        this.isShuttingDown = shuttingDown;
    }

    /**
     * Clears and resets all metrics, then reaches the engine through reflection:
     * CFMLEngineFactory.getInstance(), its getCFMLEngineFactory(), then _restart().
     * getDeclaredMethod looks only at the runtime class, and setAccessible allows calling methods
     * that are not public. Every exception is swallowed, so a failed restart still leaves the
     * metrics wiped.
     */
    public void clearClassCache() {
        if (isShuttingDown) return;
        RailoLinePerformanceInstrumentation instance = getInstance();
        instance.clear();
        instance.reset();
        // flush the class cache by restarting the CFML engine factory
        try {
            // The class is loaded without static initialization; if classLoader is null,
            // Class.forName searches the bootstrap loader.
            Class<?> cfmlEngineFactoryClazz = Class.forName("railo.loader.engine.CFMLEngineFactory", false, classLoader);
            Method getInstance = cfmlEngineFactoryClazz.getDeclaredMethod("getInstance");
            if (!getInstance.isAccessible()) {
                getInstance.setAccessible(true);
            }
            Object cfmlEngineInstance = getInstance.invoke(null);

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
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#clearClassCache,Cleared Lucee class cache");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * setActive - starts or stops profiling.
     *
     * @param state - true or false
     */
    public void setActive(boolean state) {

        // Does nothing when the requested state already holds, avoiding a second registration or
        // engine restart.
        if (isTransformerActive && state) return;
        if (!isTransformerActive && !state) return;

        if (state) {
            addTransformer();
        } else {
            removeTransformer();
        }
    }
}
