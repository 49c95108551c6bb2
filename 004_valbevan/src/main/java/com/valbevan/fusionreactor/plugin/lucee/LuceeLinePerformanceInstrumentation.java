/*
 * Records how long each line of Lucee page code runs and switches the class-file transformer that
 * reports those lines on and off. Each request thread calls initializeThreadTracker, then
 * setCurrentLineNo for each line it runs, then finishThreadTracker. The thread's tracker remembers
 * the previous line and when it started, so each call charges the elapsed nanoseconds to that
 * previous line in the shared SourceManager. setActive adds or removes the transformer and then
 * clears Lucee's compiled-class cache by reflection. Static fields hold the Instrumentation,
 * transformer and class loader used by the single instance that createInstance builds.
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
import com.valbevan.fusionreactor.toolkit.cf.RailoUtils;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LuceeLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {
    /**
     * Lock object that guards the lazy creation of instance in createInstance.
     */
    private static final Object SINGLETON = new Object();

    /**
     * Static and written by the constructor, so they belong to whichever instance was built last;
     * createInstance builds only one.
     */
    private static Instrumentation inst = null;
    private static ClassFileTransformer transformer;
    /**
     * Used by both cache-clearing paths to look up Lucee's CFMLEngineFactory; setClassLoader keeps
     * the first loader it receives.
     */
    private static ClassLoader classLoader;

    private static LuceeLinePerformanceInstrumentation instance;

    private ISourceManager sourceManager = new SourceManager();
    /**
     * Keyed by thread id. The map is synchronized because many request threads add and remove
     * their own entries at the same time.
     */
    private Map<Long, IThreadTracker> threadTrackers = Collections.synchronizedMap(new HashMap<>());

    /**
     * When true, both cache-clearing methods return before they touch metrics or the engine.
     */
    private boolean isShuttingDown;
    /**
     * Volatile so that request threads reading it in the tracker methods see changes made by
     * setActive on another thread.
     */
    protected volatile boolean isTransformerActive = false;

    protected LuceeLinePerformanceInstrumentation(Instrumentation instrumentation, ClassFileTransformer cftransfomer) {
        super();
        inst = instrumentation;
        transformer = cftransfomer;
    }

    public static int returnInt(int i) {
        return i;
    }

    /**
     * The first call builds the instance. Later calls return that instance and ignore their
     * arguments.
     */
    public static LuceeLinePerformanceInstrumentation createInstance(Instrumentation instrumentation,
                                                                     ClassFileTransformer cftransformer) {
        synchronized (SINGLETON) {
            if (instance == null) {
                instance = new LuceeLinePerformanceInstrumentation(instrumentation, cftransformer);

                // Start tracking right away if the manager is already active
                boolean active = LuceeLinePerformanceManager.getInstance().isActive();
                if (active) {
                    // This still runs under the SINGLETON lock, and it registers the transformer
                    // and clears the class cache before the instance is returned.
                    instance.setActive(true);
                }
            }
        }

        return instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static LuceeLinePerformanceInstrumentation getInstance() {
        return instance;
    }

    @Override
    public void setCurrentLineNo(Integer ln, String className, String path, final long currentNanoTime) {
        IThreadTracker tk = this.threadTrackers.get(Thread.currentThread()
                .getId());
        // No tracker means initializeThreadTracker did not run for this thread, or ran while the
        // transformer was inactive, so there is nothing to record.
        if (tk == null) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger()
                        .log("pointcuts", "Exiting LuceeLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
            }
            return;
        }
        // A null class name means this is the first line since the tracker was reset, so there is
        // no previous line to charge yet.
        if (tk.getClassName() != null) {
            if (tk.getLineNumber() == ln && tk.getClassName()
                    .equals(className))
                this.sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        (currentNanoTime - tk.getNanoTime()), false);
            else {
                this.sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                        (currentNanoTime - tk.getNanoTime()), true);
            }
        }

        // The new line becomes the running line. Its time is charged by the next call or by
        // finishThreadTracker.
        tk.setNanoTime(currentNanoTime);
        tk.setClassName(className);
        tk.setPath(path);
        tk.setLineNumber(ln);
        if (FusionLoggerServiceHook.FR_DEBUG) {
            FusionLoggerServiceHook.getLogger()
                    .log("pointcuts", "LuceeLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path + " ClassName: " + className + " LineNumber: " + ln + " Time: " + currentNanoTime);
        }
    }

    @Override
    public void initializeThreadTracker() {
        // While inactive, no tracker is created, so later line calls on this thread exit early.
        if (this.isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = this.threadTrackers.get(t.getId());
            // An existing tracker is reused with its fields cleared, so a line left over from an
            // earlier request on this thread is not charged again.
            if (tk == null)
                tk = new ThreadTracker(0L, null, null, 0);
            else {
                tk.setNanoTime(0L);
                tk.setClassName(null);
                tk.setPath(null);
                tk.setLineNumber(0);
            }
            this.threadTrackers.put(Long.valueOf(t.getId()), tk);
        }
    }

    @Override
    public void finishThreadTracker(final long currentNanoTime) {
        if (this.isTransformerActive) {
            Thread t = Thread.currentThread();
            IThreadTracker tk = this.threadTrackers.get(t.getId());
            if (tk == null)
                return;
            // The entry is removed before the path check, so finished threads never stay in the
            // map.
            this.threadTrackers.remove(Long.valueOf(t.getId()));

            // A null path means no line was recorded for this request, so there is nothing to
            // charge.
            if (tk.getPath() == null)
                return;

            // The last line that ran is charged up to the end time given by the caller.
            this.sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
                    (currentNanoTime - tk.getNanoTime()), false);
        }
    }

    @Override
    public String dump() {
        StringBuffer output = new StringBuffer();
        Object[] sourceFiles = sourceManager.getSourceFiles();
        long totalPageExecutionTime;
        long averageLineExecutionTime;

        // For each file, the times of all its lines are summed first, and then each line is
        // printed with its share of that sum. For example, lines with 300 ns and 100 ns give a
        // total of 400, so the first line shows 75.0.
        for (int i = 0; i < sourceFiles.length; i++) {
            ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);
            totalPageExecutionTime = 0;
            averageLineExecutionTime = 1;

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber)
                        .getNanoTime();
            }

            if (sourceLineMetrics.getLines().length > 0) {
                averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;
            }

            for (Object lineNumber : sourceLineMetrics.getLines()) {
                ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
                output.append(sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " ("
                        + (lineMetric.getNanoTime() / (double) (totalPageExecutionTime > 0 ? totalPageExecutionTime : 1) * 100) + ") <br>");
            }
        }
        // The report goes to standard output as well as being returned.
        System.out.println(output.toString());
        return output.toString();
    }

    @Override
    public Object[] getSourceFiles() {
        return sourceManager.getSourceFiles();
    }

    @Override
    public Map<Integer, ILineMetric> getLineMetrics(String file) {
        Map<Integer, ILineMetric> lineMet = new HashMap<Integer, ILineMetric>();
        ISourceLineMetrics sourceLineMetrics = getSourceLineMetrics(file);

        if (sourceLineMetrics == null) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger()
                        .log("pointcuts", "LuceeLinePerformanceInstrumentation#getLineMetrics,No metrics found for: " + file);
            }
            // Returns null, not an empty map, when neither the path lookup nor the class-name
            // lookup finds metrics.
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
        // Metrics are looked up by file path first. If none are found, the path is turned into a
        // class name and looked up again, for lines that were recorded under the class.
        ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
        if (sourceLineMetrics != null)
            return sourceLineMetrics;

        String className = RailoUtils.toClassName(file);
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
        // The transformer is removed before it is added, so it is never registered twice.
        inst.removeTransformer(transformer);
        inst.addTransformer(transformer);
        clearClassCache();
        // The flag is set only after the cache clear, so tracker methods stay inactive until then.
        this.isTransformerActive = true;
    }

    @Override
    public void removeTransformer() {
        inst.removeTransformer(transformer);
        clearClassCache();
        this.isTransformerActive = false;
    }

    public static void setClassLoader(ClassLoader cl) {
        if (classLoader == null) {
            classLoader = cl;
        }
    }

    public void isShuttingDown(boolean shuttingDown) {
        isShuttingDown = shuttingDown;
    }

    @Override
    public void clearClassCache() {
        // The system property chooses the method. When true, the class directory is deleted and
        // the page pool is cleared. Otherwise the Lucee engine is restarted.
        if (Boolean.getBoolean("fr.lucee.lineperf.classcache.ppc")) {
            clearClassCache_NonReset();
        } else {
            clearClassCache_Reset();
        }
    }

    public void clearClassCache_NonReset() {
        if (FusionLoggerServiceHook.FR_DEBUG) {
            System.err.println("Lucee - Line Performance - Clearing cache using PPC + disk deletion");
        }
        if (isShuttingDown) {
            return;
        }

        // The metrics of the static singleton are cleared and reset before the engine work, and
        // that singleton need not be this object.
        LuceeLinePerformanceInstrumentation instance = LuceeLinePerformanceInstrumentation.getInstance();
        instance.clear();
        instance.reset();

        try {
            // Calls run in a chain: the factory's getInstance, then getScriptEngineFactory(0),
            // then getScriptEngine. The compiled class directory is removed, and then
            // pagePoolClear() is evaluated as CFML. Any Throwable stops the chain and is ignored.
            Object cfmlEngineInstance = invokeUnsafe(Class.forName("lucee.loader.engine.CFMLEngineFactory", false, classLoader),"getInstance",null,null);
            Object scriptEngineFactory = invokeUnsafe(cfmlEngineInstance,"getScriptEngineFactory",new Class[] {int.class},new Object[] {0});
            Object scriptEngine = invokeUnsafe(scriptEngineFactory,"getScriptEngine",null,null);

            clearClassesDirectory(scriptEngine);
            invokeUnsafe(scriptEngine,"eval",new Class[] {String.class},new Object[] {"pagePoolClear()"});
        } catch (Throwable e) {
        }
    }

    // Removes the compiled class directory of the script engine's page context
    private void clearClassesDirectory(Object scriptEngine) throws Throwable {
        // Reads the script engine's private field pc to get its page context.
        Field f = scriptEngine.getClass()
                .getDeclaredField("pc");
        f.setAccessible(true);
        Object pageContext = f.get(scriptEngine);

        Object config = invokeUnsafe(pageContext,"getConfig",null,null);

        Object dir = invokeUnsafe(config,"getClassDirectory",null,null);
        // remove(true) is called only when the configured class directory reports that it is a
        // directory.
        if (Boolean.TRUE.equals(invokeUnsafe(dir,"isDirectory",null,null))) {
            invokeUnsafe(dir,"remove",new Class[] {boolean.class},new Object[] {true});
        }
    }

    /**
     * base may be a Class, for static calls, or an object. Null argument types select a method
     * with no parameters.
     */
    private static Object invokeUnsafe(Object base,String methodName,Class<?>[] argumentTypes,Object[] arguments) throws Throwable{

        Class<?> klass = base instanceof Class? ((Class<?>) base) : base.getClass();

        Method method;
        try{
            // getDeclaredMethod finds non-public methods declared on the class itself. getMethod
            // then covers public methods that are inherited.
            method = klass.getDeclaredMethod(methodName,argumentTypes);
        }catch(NoSuchMethodException nsme){
            method = klass.getMethod(methodName,argumentTypes);
        }
        method.setAccessible(true);

        return method.invoke(base,arguments);
    }


    public void clearClassCache_Reset() {
        if (FusionLoggerServiceHook.FR_DEBUG) {
            System.err.println("Lucee - Line Performance - Clearing cache using engine reset");
        }
        if (isShuttingDown) {
            return;
        }

        LuceeLinePerformanceInstrumentation instance = LuceeLinePerformanceInstrumentation.getInstance();
        instance.clear();
        instance.reset();

        try {
            // Calls run in a chain: getInstance, then getCFMLEngineFactory, then the factory's
            // _restart. Only Exceptions are caught here, so Errors propagate to the caller.
            Class<?> cfmlEngineFactoryClazz = Class.forName("lucee.loader.engine.CFMLEngineFactory", false, classLoader);
            Method getInstance = cfmlEngineFactoryClazz.getDeclaredMethod("getInstance");
            if (!getInstance.isAccessible()) {
                getInstance.setAccessible(true);
            }
            Object cfmlEngineInstance = getInstance.invoke(null);

            Method getCFMLEngineFactory = cfmlEngineInstance.getClass()
                    .getDeclaredMethod("getCFMLEngineFactory");
            if (!getCFMLEngineFactory.isAccessible()) {
                getCFMLEngineFactory.setAccessible(true);
            }
            Object cfmlEngineFactory = getCFMLEngineFactory.invoke(cfmlEngineInstance);

            Method restart = cfmlEngineFactory.getClass()
                    .getDeclaredMethod("_restart");
            if (!restart.isAccessible()) {
                restart.setAccessible(true);
            }
            restart.invoke(cfmlEngineFactory);

            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger()
                        .log("pointcuts", "LuceeLinePerformanceInstrumentation#clearClassCache,Cleared Lucee class cache");
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    @Override
    public void setActive(boolean state) {
        // The current state is true but the new state is also true, nothing to do
        if (this.isTransformerActive && state)
            return;

        // The current state is false but the new state is also false, nothing to do
        if (!this.isTransformerActive && !state)
            return;

        // Only a real change of state reaches this point, so the transformer is added or removed
        // once for each transition.
        if (state) {
            this.addTransformer();
        }
        else {
            this.removeTransformer();
        }
    }
}
