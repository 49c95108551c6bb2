/*
 * Records how long each line of a Lucee template takes to run, using one tracker per thread, keyed
 * by thread id, that remembers the thread's last line, class, path and start time. Each call to
 * setCurrentLineNo charges the time since the previous call to the line the thread is leaving.
 * initializeThreadTracker starts or resets a thread's tracker, and finishThreadTracker charges the
 * final line and drops the tracker. Totals are kept in a SourceManager, and the query, dump and
 * reset methods all delegate to it. Turning tracking on or off swaps the class file transformer,
 * then clears Lucee's compiled class cache by reflection so templates reload with or without the
 * line calls.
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
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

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
	 * Read once when the class loads. The default, true, makes clearClassCache use pagePoolClear
	 * plus removal of the class directory; false makes it restart the engine instead.
	 */
	private static final boolean CLEAR_POOL_PAGE_CACHE =
			Boolean.parseBoolean(System.getProperty("fr.lucee.lineperf.classcache.ppc", "true"));

	/**
	 * Defaults to true. When false, clearClassesDirectory does nothing and only pagePoolClear
	 * runs.
	 */
	private static final boolean CLASS_CACHE_REMOVE =
			Boolean.parseBoolean(System.getProperty("fr.lucee.lineperf.classcache.remove", "true"));

	/** Lock guarding the creation of the single instance. */
	private final static Object SINGLETON = new Object();
	
	/** inst shared across this class*/
	private static Instrumentation inst = null;
	/**
	 * Static and assigned by every constructor call, but createInstance constructs only once, so
	 * this holds the first values passed.
	 */
	private static ClassFileTransformer transformer;

	/**
	 * Used as the loader for the Lucee engine factory class in both cache-clearing paths.
	 */
	private static ClassLoader classLoader;
	
	private static LuceeLinePerformanceInstrumentation instance;
	private ISourceManager sourceManager = new SourceManager();

	
	/**
	 * A synchronized map, because many request threads add, read and remove their own entries at
	 * the same time.
	 */
	private Map<Long, IThreadTracker> threadTrackers =
			Collections.synchronizedMap(new HashMap<Long, IThreadTracker>());

	private boolean isShuttingDown;

	/**
	 * Volatile, so request threads checking it in initializeThreadTracker and finishThreadTracker
	 * see a toggle made on another thread.
	 */
	protected volatile boolean isTransformerActive = false;

	/**
	 * Overwrites the static inst and transformer fields.
	 */
	protected LuceeLinePerformanceInstrumentation(Instrumentation instrumentation, ClassFileTransformer cftransfomer) {
		inst = instrumentation;
		transformer = cftransfomer;
	}

	public static int returnInt(int i) {
		return i;
	}
	
	/**
	 * Creates the only instance if it does not exist yet and activates it when line performance is active.
	 * 
	 * @return the lone instance to be used.
	 */
	public static LuceeLinePerformanceInstrumentation createInstance(Instrumentation instrumentation, ClassFileTransformer cftransformer) {
		synchronized (SINGLETON) {
			if (instance == null) {
				instance = new LuceeLinePerformanceInstrumentation(instrumentation, cftransformer);
				// Activation runs inside the lock, so the transformer is added and the cache
				// cleared before any other caller receives the instance.
				boolean active = LuceeLinePerformanceManager.getInstance().isActive();
				if (active) {
					instance.setActive(true);
				}
			}
		}
		return instance;
	}
	
	public static LuceeLinePerformanceInstrumentation getInstance() {
		return instance;
	}

	@Override
	public void setCurrentLineNo(Integer ln, String className, String path, long currentNanoTime) {
		// A thread whose tracker was never initialized, for example because tracking was off when
		// its request began, is not measured.
		IThreadTracker tk = threadTrackers.get(Thread.currentThread().getId());
		if (tk == null) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("pointcuts",
						"Exiting LuceeLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
			}
			return;
		}
		// end of file cases (Last line number before exception or last line of template)
		if (tk.getClassName() != null) {
			if ((tk.getLineNumber() == ln) && (tk.getClassName().equals(className))) {
				sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
						(currentNanoTime - tk.getNanoTime()), false);
			} else {
				// The elapsed time since the previous call is charged to the line left behind.
				// If the class name and line repeat, the time is charged to the
				// stored line with the flag set to false.
				sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
						(currentNanoTime - tk.getNanoTime()), true);
			}
		}
		// Stores the new position, so the next call or finishThreadTracker can charge the time
		// from now to this line.
		tk.setNanoTime(currentNanoTime);
		tk.setClassName(className);
		tk.setPath(path);
		tk.setLineNumber(ln);
		if (FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log("pointcuts",
					"LuceeLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path
							+ " ClassName: " + className
							+ " LineNumber: " + ln + " Time: " + currentNanoTime);
		}
	}

	@Override
	public void initializeThreadTracker() {
		if (isTransformerActive) {
			// use current thread as requesttarget is not always available
			Thread t = Thread.currentThread();

			IThreadTracker tk = threadTrackers.get(t.getId());
			if (tk == null) {
				// An existing tracker is reused, but its leftover position is cleared so time from
				// an earlier run is not charged to the new one.
				tk = new ThreadTracker(0L, null, null, 0);
			} else {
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
			// The entry is removed before the path check, so threads that never reached a tracked
			// line leave no entry in the map.
			threadTrackers.remove(t.getId());
			if (tk.getPath() == null) {
				return;
			}
			// Charges the time from the last line change up to the end of the request, with the
			// flag false.
			sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(),
					(currentNanoTime - tk.getNanoTime()), false);
		}
	}

	@Override
	public String dump() {
		StringBuffer output = new StringBuffer();
		Object[] sourceFiles = sourceManager.getSourceFiles();

		// For each file, line times are summed and each line's share is printed as a percentage.
		// Example: lines totalling 800 ns with one line at 200 ns print 25.0; a total of 0 is
		// divided as 1, giving 0.
		for (int i = 0; i < sourceFiles.length; i++) {
			ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);
			// Caluclate the average
			long totalPageExecutionTime = 0;
			long averageLineExecutionTime = 1;
			for (Object lineNumber : sourceLineMetrics.getLines()) {
				totalPageExecutionTime += sourceLineMetrics.getLineMetric((Integer) lineNumber).getNanoTime();
			}
			if(sourceLineMetrics.getLines().length > 0){
				averageLineExecutionTime = totalPageExecutionTime/sourceLineMetrics.getLines().length;
			}
			// Print metrics
			for (Object lineNumber : sourceLineMetrics.getLines()) {
				ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
				// Total execution time is width of entire execution bar = 100%. Calculate line percentage of total.
				output.append((String) sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " (" + ((double)lineMetric
						.getNanoTime() / (totalPageExecutionTime > 0 ? totalPageExecutionTime : 1) * 100)
						+ ") <br>");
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
				FusionLoggerServiceHook.getLogger().log("pointcuts",
						"LuceeLinePerformanceInstrumentation#getLineMetrics,No metrics found for: " + file);
			}
			// Returns null, not an empty map, when neither the path nor the derived class name has
			// metrics.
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
		//Try file path first
		ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
		if(sourceLineMetrics != null){
			return sourceLineMetrics;
		}
		
		//Fall back to the metrics tracked for the class compiled from the file.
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
	    // Removing the transformer first keeps it from being registered twice when this is called
	    // repeatedly.
	    inst.removeTransformer(transformer);
		// Must be set before initializeThreadTracker, which does nothing while the flag is false.
		isTransformerActive = true;
		
		// Only track the calling thread when it is not one of FusionReactor's own threads
        if(!FusionReactorThreadGroup.getThreadGroup().contains(Thread.currentThread())) {
            initializeThreadTracker();
        }

		// The cache is cleared after the transformer is added, so templates recompile through it.
		inst.addTransformer(transformer);
		// Clear the class cache to enable weaving for Line Performance
		clearClassCache();
	}

	@Override
	public void removeTransformer() {
		inst.removeTransformer(transformer);
		// Clear the class cache to disable weaving for Line Performance
		clearClassCache();
		// The flag drops only after the cache is cleared, so trackers keep running until then.
		isTransformerActive = false;
	}

	public static void setClassLoader(ClassLoader cl) {
		// The first non-null loader wins; later calls are ignored.
		if(classLoader == null) {
			classLoader = cl;
		}
	}

	public void isShuttingDown(boolean shuttingDown) {
		this.isShuttingDown = shuttingDown;
	}

	/**
     * Clear the class cache to enable weaving for instrumentation
     */
	@Override
	public void clearClassCache(){
	    if(CLEAR_POOL_PAGE_CACHE) {
	    	this.clearClassCachePagePoolClear();
	    } else {
	    	this.clearClassCacheRestart();
	    }
	}

	public void clearClassCachePagePoolClear() {
		if (FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log("pointcuts",
					"LuceeLinePerformanceInstrumentation#clearClassCachePagePoolClear"
					+ " - Clearing cache using pagePoolClear() + getConfig().getClassDirectory().remove(true)");
		}

        // Do not touch the engine while shutting down.
        if (this.isShuttingDown) {
            return;
        }
        
		// Proceed with clearing the cache.
		LuceeLinePerformanceInstrumentation instance = LuceeLinePerformanceInstrumentation.getInstance();
		// Collected metrics are dropped because templates recompile and their lines are tracked
		// afresh.
		instance.clear();
		instance.reset();

		// Every step is in one try whose catch ignores any Throwable, so a missing Lucee class or
		// method quietly ends the chain and the caller carries on.
		try {
			// Passing the Class as the base makes getInstance a static call; the chain then asks
			// for a script engine factory with argument 0 and then a script engine.
			Object cfmlEngineInstance = invokeUnsafe(
					Class.forName("lucee.loader.engine.CFMLEngineFactory", false, classLoader),
					"getInstance", null, null);

			Object scriptEngineFactory = invokeUnsafe(
					cfmlEngineInstance, "getScriptEngineFactory", new Class[]{int.class}, new Object[]{0});

			Object scriptEngine =
					invokeUnsafe(scriptEngineFactory, "getScriptEngine", null, null);

			// The class directory is removed before pagePoolClear is evaluated.
			clearClassesDirectory(scriptEngine);

			invokeUnsafe(scriptEngine, "eval", new Class[]{String.class}, new Object[]{"pagePoolClear()"});

			if (FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("pointcuts",
						"LuceeLinePerformanceInstrumentation#clearClassCachePagePoolClear"
								+ " - Cleared Lucee class cache complete.");
			}
		} catch (Throwable e) {
			// ignored
		}

	}

	private void clearClassesDirectory(Object scriptEngine) throws Throwable {
    	if(CLASS_CACHE_REMOVE) {
			// Reads the engine's private field pc, then goes through its config to the class
			// directory.
			Field f = scriptEngine.getClass().getDeclaredField("pc");
			f.setAccessible(true);
			Object pageContext = f.get(scriptEngine);
			Object config = invokeUnsafe(pageContext, "getConfig", null, null);
			Object dir = invokeUnsafe(config, "getClassDirectory", null, null);
			// The directory is removed only when isDirectory returns Boolean.TRUE; any other
			// result skips it.
			if (Boolean.TRUE.equals(invokeUnsafe(dir, "isDirectory", null, null))) {
				invokeUnsafe(dir, "remove", new Class[]{boolean.class}, new Object[]{true});
			}
		}
	}

	/**
	 * Invokes a method reflectively, trying declared methods first and then public inherited ones.
	 * A Class passed as base is treated as the target for a static call.
	 */
	private static Object invokeUnsafe(Object base, String methodName,
			Class<?>[] argumentTypes, Object[] arguments)
			throws Throwable {
		// For static methods, Method.invoke ignores the receiver, so passing the Class itself
		// works.
		Class<?> klass = base instanceof Class ? (Class<?>) base : base.getClass();
		Method method;
		try {
			// getDeclaredMethod finds methods of any access declared on this exact class;
			// getMethod adds public inherited ones. If neither finds it, NoSuchMethodException is
			// thrown to the caller.
			method = klass.getDeclaredMethod(methodName, argumentTypes);
		} catch (NoSuchMethodException nsme) {
			method = klass.getMethod(methodName, argumentTypes);
		}
		// Needed to call non-public declared methods.
		method.setAccessible(true);
		return method.invoke(base, arguments);
	}

    /**
     * Clear the class cache to enable weaving for instrumentation
     */
    public void clearClassCacheRestart(){
		if (FusionLoggerServiceHook.FR_DEBUG) {
			FusionLoggerServiceHook.getLogger().log("pointcuts",
					"LuceeLinePerformanceInstrumentation#clearClassCacheRestart"
					+ " - Clearing cache using engine _restart()");
		}

        // Do not touch the engine while shutting down.
        if (this.isShuttingDown) {
            return;
        }
        
        // Proceed with clearing the cache.
        LuceeLinePerformanceInstrumentation instance = LuceeLinePerformanceInstrumentation.getInstance();
        instance.clear();
        instance.reset();
        // Only Exception is caught here, so an Error thrown outside the invoked methods, for
        // example while loading the class, propagates to the caller.
        try {
            // Restart path: static getInstance, then getCFMLEngineFactory, then _restart, each
            // looked up among declared methods only.
            Class<?> cfmlEngineFactoryClazz = Class.forName("lucee.loader.engine.CFMLEngineFactory", false, classLoader);
            Method getInstance = cfmlEngineFactoryClazz.getDeclaredMethod("getInstance");
            if(!getInstance.isAccessible()){
                getInstance.setAccessible(true);
            }
            Object cfmlEngineInstance = getInstance.invoke(null);

            Method getCFMLEngineFactory = cfmlEngineInstance.getClass().getDeclaredMethod("getCFMLEngineFactory");
            if(!getCFMLEngineFactory.isAccessible()){
                getCFMLEngineFactory.setAccessible(true);
            }
            Object cfmlEngineFactory = getCFMLEngineFactory.invoke(cfmlEngineInstance);

            Method restart = cfmlEngineFactory.getClass().getDeclaredMethod("_restart");
            if(!restart.isAccessible()){
                restart.setAccessible(true);
            }
            restart.invoke(cfmlEngineFactory);
			if (FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("pointcuts",
						"LuceeLinePerformanceInstrumentation#clearClassCacheRestart"
						+ " - Cleared Lucee class cache complete");
			}
        } catch (Exception e) {
            // ignored
        }
    }

	@Override
	public void setActive(boolean state) {
		// Not switching state. Ignore.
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
