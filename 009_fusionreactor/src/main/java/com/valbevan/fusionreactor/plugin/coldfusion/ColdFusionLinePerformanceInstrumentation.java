/*
 * Measures how long each source line of ColdFusion pages takes, per thread, and adds the results
 * up in a SourceManager. Each thread has a tracker keyed by its id. initializeThreadTracker opens
 * it, setCurrentLineNo moves it forward each time execution reaches a line, and
 * finishThreadTracker closes it and charges the last line. Trackers are created and closed only
 * while the transformer is active. setActive, addTransformer and removeTransformer register or
 * deregister the class file transformer with the Instrumentation, and each of them also clears the
 * collected metrics and the template class cache. The remaining methods read, dump, reset or
 * remove the collected metrics by passing the call on to the SourceManager.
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
import com.valbevan.fusionreactor.toolkit.cf.CFUtils;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ColdFusionLinePerformanceInstrumentation
        implements ILinePerformanceInstrumentation {

    /**
     * Local singleton instrumentation used to initialise.
     */
    private static final Object SINGLETON = new Object();
    /**
     * Every constructor call overwrites these static fields, but createInstance constructs at most
     * once, so they belong to the single shared instance.
     */
    private static Instrumentation inst = null;
    private static ClassFileTransformer transformer;
    /**
     * Set through setClassLoader. While it is null, clearClassCache skips the reflective cache
     * clear.
     */
    private static ClassLoader classLoader;
    private static ColdFusionLinePerformanceInstrumentation instance;
    private ISourceManager sourceManager;
    /**
     * Keyed by thread id. The map is synchronized because request threads add, read and remove
     * their own entries concurrently.
     */
    private Map<Long, IThreadTracker> threadTrackers;
    /**
     * Volatile, so request threads see a change made by setActive on another thread without
     * locking.
     */
    protected volatile boolean isTransformerActive;

    /**
     * Create a ColdFusionLinePerformanceInstrumentation
     *
     * @param instrumentation the instrumentation used to register the transformer
     * @param cftransfomer    the transformer to add and remove
     */
    protected ColdFusionLinePerformanceInstrumentation(Instrumentation instrumentation,
                                                       ClassFileTransformer cftransfomer) {
        sourceManager = new SourceManager();
        threadTrackers = Collections.synchronizedMap(new HashMap<Long, IThreadTracker>());
        this.isTransformerActive = false;

        inst = instrumentation;
        transformer = cftransfomer;
    }

    /**
     * Returns the given value unchanged.
     */
    public static int returnInt(int i) {
        return i;
    }

    /**
     * Builds the single instance on the first call. The lock on SINGLETON means concurrent first
     * calls still create only one. Later calls ignore their arguments and return the existing
     * instance.
     */
    public static ColdFusionLinePerformanceInstrumentation createInstance(Instrumentation instrumentation,
                                                                          ClassFileTransformer cftransformer) {
        synchronized (SINGLETON) {
            if (instance == null) {
                instance = new ColdFusionLinePerformanceInstrumentation(instrumentation, cftransformer);

                // Turns the transformer on straight away if the manager was already active before
                // this instance existed.
                boolean active = ColdFusionLinePerformanceManager.getInstance().isActive();
                if (active) {
                    instance.setActive(true);
                }
            }
        }
        return instance;
    }


    /**
     * Returns null until createInstance has run.
     */
    public static ColdFusionLinePerformanceInstrumentation getInstance() {
        return instance;
    }


    /**
     * Used during the tracking of line metrics.  This is what manages
     * ISourceLineMetrics for individual threads
     */
    @Override
    public void setCurrentLineNo(Integer ln, String className, String path, long currentNanoTime) {
        // A thread with no tracker is ignored and no timing is recorded for it. This happens when
        // initializeThreadTracker was not called or tracking was off at that time.
        IThreadTracker tk = threadTrackers.get(Thread.currentThread().getId());

        if (tk == null) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts",
                        "Exiting ColdFusionLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
            }
            return;
        }

        // A null class name means this is the first line since the tracker was initialised, so
        // there is no previous line to charge.
        if (tk.getClassName() != null) {    //finish off the other line
            if (tk.getLineNumber() == ln && tk.getClassName().equals(className)) {
                // since different lines can actually have the same
                // line number, we make sure the class is the same also
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        currentNanoTime - tk.getNanoTime(), false);
            } else {
                // The elapsed time since the previous call is charged to the previous line,
                // as in the branch above, and the line being entered is counted as a new hit.
                sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        currentNanoTime - tk.getNanoTime(), false);
                sourceManager.track(className, path, ln, 0L, true);
            }
        }
        // Stores the line just entered and its time, so the next call, or finishThreadTracker, can
        // charge that line its elapsed time.
        tk.setNanoTime(currentNanoTime);
        tk.setClassName(className);
        tk.setPath(path);
        tk.setLineNumber(ln);

        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger().log("pointcuts",
                    "ColdFusionLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path
                            + " ClassName: " + className + " LineNumber: " + ln + " Time: "
                            + currentNanoTime);
        }
    }

    /**
     * <code>initializeThreadTracker</code> Since we don't know exactly when the
     * current page recording will finish, we have to do this. When
     * <code>finishThreadTracker</code> is invoked below, we track the last line
     * timings as well.
     */
    @Override
    public void initializeThreadTracker() {
        // When tracking is off no tracker is created, so setCurrentLineNo does nothing for this
        // thread.
        if (isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = threadTrackers.get(t.getId());
            if (tk == null) {
                tk = new ThreadTracker(0L, null, null, 0);
            } else {
                // A reused tracker is reset to the same empty state as a new one, so timings from
                // an earlier use of this thread are not carried over.
                tk.setNanoTime(0L);
                tk.setClassName(null);
                tk.setPath(null);
                tk.setLineNumber(0);
            }
            threadTrackers.put(t.getId(), tk);
        }
    }

    @Override
    public void finishThreadTracker(long currentNanoTime) {
        if (isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = threadTrackers.get(t.getId());
            if (tk == null) {
                return;
            }

            // The tracker is removed before the path check, so it never outlives the request, even
            // when no line was reached.
            threadTrackers.remove(t.getId());

            // if no page is being called, there is no path
            if (tk.getPath() == null) {
                return;
            }

            // Charges the last line, because no later setCurrentLineNo call will close it.
            sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                    currentNanoTime - tk.getNanoTime(), false);
        }
    }

    @Override
    public String dump() {
        // Builds one entry per tracked line, separated by <br>, showing the metric and its share
        // of that file's total time in percent. Example: two lines taking 300 ns and 700 ns show
        // 30.0 and 70.0.
        StringBuffer output = new StringBuffer();
        Object[] sourceFiles = sourceManager.getSourceFiles();
        for (int i = 0; i < sourceFiles.length; i++) {
            ISourceLineMetrics sourceLineMetrics = sourceManager
                    .getSourceLineMetrics((String) sourceFiles[i]);
            long totalPageExecutionTime = 0;
            long averageLineExecutionTime = 1;

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber).getNanoTime();
            }
            if (sourceLineMetrics.getLines().length > 0) {
                averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;
            }
            for (Object lineNumber : sourceLineMetrics.getLines()) {
                ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
                // If a file's total is 0, the division uses 1 instead, so every line shows 0.0
                // rather than NaN.
                output.append((String) sourceFiles[i] + ":" + lineNumber + " -> "
                        + lineMetric.toString() + " ("
                        + ((double) lineMetric.getNanoTime())
                        / ((totalPageExecutionTime > 0) ? totalPageExecutionTime : 1) * 100 + ") <br>");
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
        // Returns a new map keyed by line number. When the file has no metrics it returns null,
        // not an empty map.
        Map<Integer, ILineMetric> lineMet = new HashMap<Integer, ILineMetric>();
        ISourceLineMetrics sourceLineMetrics = getSourceLineMetrics(file);
        if (sourceLineMetrics == null) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("pointcuts",
                        "ColdFusionLinePerformanceInstrumentation#getLineMetrics,No metrics found for: "
                                + file);
            }
            return null;
        }
        for (Object lineNumber : sourceLineMetrics.getLines()) {
            ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
            lineMet.put((Integer) lineNumber, lineMetric);
        }
        return lineMet;
    }

    @Override
    public ISourceLineMetrics getSourceLineMetrics(String file) {

        ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
        if (sourceLineMetrics != null) {
            return sourceLineMetrics;
        }

        // before failing, try looking the file up by its class name
        String className = CFUtils.toClassName(new File(file));
        // Returns null when neither the path lookup nor the class-name lookup finds metrics.
        return sourceManager.getClassLineMetrics(className);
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
        // Removing first means the transformer is never registered twice when this is called while
        // it is already active.
        inst.removeTransformer(transformer);
        inst.addTransformer(transformer);
        // Clears both the collected metrics and the template class cache every time the
        // transformer is added or removed.
        clearClassCache();
        // The flag is set only after registration, so new trackers start only once the transformer
        // is in place.
        isTransformerActive = true;
    }

    @Override
    public void removeTransformer() {
        inst.removeTransformer(transformer);
        clearClassCache();
        isTransformerActive = false;
    }

    @Override
    public void clearClassCache() {

        // Clears the metrics of the shared instance returned by getInstance, not necessarily those
        // of this object.
        ColdFusionLinePerformanceInstrumentation instance = getInstance();
        instance.clear();

        if (classLoader != null) {
            try {
                // Reached by reflection through the stored class loader. The method is made
                // accessible and invoked with a null receiver, since it is static.
                Class<?> templateClassLoader = Class.forName("coldfusion.runtime.TemplateClassLoader", true,
                        classLoader);
                Method clearClassCacheMethod = templateClassLoader.getDeclaredMethod("clearClassCache");
                clearClassCacheMethod.setAccessible(true);
                clearClassCacheMethod.invoke(null, (Object[]) null);
                if (FusionLoggerServiceHook.FR_DEBUG) {
                    FusionLoggerServiceHook.getLogger().log("pointcuts",
                            "ColdFusionLinePerformanceInstrumentation#clearClassCache,Cleared ColdFusion class cache");
                }
            } catch (Exception e) {
                // Any failure, such as the class or method not being found, is printed and
                // otherwise ignored. The metrics were already cleared above.
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first non-null loader is kept. Later calls do not replace it.
     */
    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null) {
            classLoader = cl;
        }
    }

    @Override
    public void setActive(boolean state) {
        // Returns early when already in the requested state, so repeated calls do not clear the
        // cache and metrics again.
        if ((state && isTransformerActive) || (!state && !isTransformerActive)) {
            return;
        }

        if (state) {
            addTransformer();
        } else {
            removeTransformer();
        }
    }

}
