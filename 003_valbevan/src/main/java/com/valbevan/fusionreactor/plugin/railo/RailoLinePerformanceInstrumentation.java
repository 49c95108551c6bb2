package com.valbevan.fusionreactor.plugin.railo;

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

/**
 * Singleton holding per-thread line trackers and per-source line timings; it also adds or removes
 * the class transformer and restarts the engine so classes are reloaded under the new setting.
 */
public class RailoLinePerformanceInstrumentation implements ILinePerformanceInstrumentation {

	// debug logging is enabled when this system property is set
	private static final String LINE_LOGGING = System.getProperty("__FR_AGENT_DEBUG");
	/**
	 * To ensure only one instance can be created.
	 */
	private static final Object SINGLETON = new Object();
	/**
	 * JVM instrumentation instance.
	 */
	private static Instrumentation inst = null;
	/**
	 * Transformer instance for LPA class instrumentation.
	 */
	private static ClassFileTransformer transformer;
	/**
	 * Instance of metric manager.
	 */
	private static RailoLinePerformanceInstrumentation instance;
	private static ClassLoader classLoader;
	private ISourceManager sourceManager = new SourceManager();
	/**
	 * Keyed by thread id. Plain HashMap, accessed only while holding its own lock; each entry is
	 * read and written only by the owning thread's own calls.
	 */
	private HashMap<Long, IThreadTracker> threadTrackers = new HashMap<Long, IThreadTracker>();
	private boolean isTransformerActive = false;
	private boolean isShuttingDown;

	/**
	 * This constructor is private to ensure singleton.
	 *
	 * @param instrumentation
	 *            the JVM instrumentation
	 * @param cftransfomer
	 *            The instance of {@link ClassFileTransformer}
	 */
	private RailoLinePerformanceInstrumentation(final Instrumentation instrumentation, final ClassFileTransformer cftransfomer) {
		inst = instrumentation;
		transformer = cftransfomer;
	}

	/**
	 * Retrieves the singleton instance, creates a new instance if it does not
	 * exist.
	 *
	 * @param instrumentation
	 *            The instance of {@link Instrumentation} retrieved from JVM.
	 * @param cftransformer
	 *            The instance of {@link ClassFileTransformer}
	 *
	 * @return The singleton instance
	 */
	public static RailoLinePerformanceInstrumentation createInstance(final Instrumentation instrumentation,
			final ClassFileTransformer cftransformer) {
		// The instance is built under this lock, so concurrent callers get one object; later
		// arguments are ignored once it exists.
		synchronized (SINGLETON) {
			if (instance == null) {
				instance = new RailoLinePerformanceInstrumentation(instrumentation, cftransformer);
				// The manager may have been switched on before this instance existed, so its
				// stored state is applied here.
				final boolean active = RailoLinePerformanceManager.getInstance().isActive();
				if (active) {
					instance.setActive(true);
				}
			}
		}
		return instance;
	}

	public static RailoLinePerformanceInstrumentation getInstance() {
		return instance;
	}

	@Override
	/**
	 * Track the line availability here.
	 *
	 * @param ln
	 *            line number for the source line
	 * @param className
	 *            name of the class of this source line
	 * @param path
	 *            path of the source file
	 * @param currentNanoTime
	 *            the current nano time
	 */
	public void setCurrentLineNo(final Integer ln, final String className, final String path, final long currentNanoTime) {
		// No tracker means initializeThreadTracker was not called on this thread, so the line is
		// not timed.
		final IThreadTracker tk;
		synchronized (threadTrackers) {
			tk = threadTrackers.get(Thread.currentThread().getId());
		}
		if (tk == null) {
			if (LINE_LOGGING != null) {
				FusionLoggerServiceHook.getLogger().log("pointcuts", "Exiting RailoLinePerformanceInstrumentation#setCurrentLineNo, ThreadTracker = null");
			}
			return;
		}

		// A null class name marks the first line since initialization; there is no earlier line to
		// charge time to.
		if (tk.getClassName() != null) {
			// Time since the previous call is charged to the previous line; when the line changes,
			// the new line is also recorded with the flag true. Example: previous time 1000,
			// now 1600, so 600 is tracked. The == compares Integer references, so a repeated
			// number above the boxing cache can count as a change.
			if ((tk.getLineNumber() == ln) && tk.getClassName().equals(className)) {
				sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), (currentNanoTime - tk.getNanoTime()), false);
			} else {
				sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), (currentNanoTime - tk.getNanoTime()), false);
				sourceManager.track(className, path, ln, 0L, true);
			}
		}

		// The current line becomes the previous line for the next call's delta.
		tk.setNanoTime(currentNanoTime);
		tk.setClassName(className);
		tk.setPath(path);
		tk.setLineNumber(ln);

		if (LINE_LOGGING != null) {
			FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#setCurrentLineNoFilePath: " + path + " ClassName: "
					+ className + " LineNumber: " + ln + " Time: " + currentNanoTime);
		}
	}

	@Override
	/**
	 * Initializes thread tracker.
	 */
	public void initializeThreadTracker() {
		final Thread t = Thread.currentThread();
		synchronized (threadTrackers) {
			IThreadTracker tk = threadTrackers.get(t.getId());
			if (tk == null) {
				// Zero time, null class and path, line 0 is the "no line yet" state that
				// setCurrentLineNo tests for.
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
	public void finishThreadTracker(final long currentNanoTime) {
		final Thread t = Thread.currentThread();
		final IThreadTracker tk;
		synchronized (threadTrackers) {
			tk = threadTrackers.get(t.getId());
		}
		if (tk == null) {
			return;
		}
		// Removed before tracking, so a later call on this thread finds no tracker until it is
		// initialized again.
		synchronized (threadTrackers) {
			threadTrackers.remove(t.getId());
		}
		// A null path means no line ran since initialization, so there is no time to charge.
		if (tk.getPath() == null) {
			return;
		}
		sourceManager.track(tk.getClassName(), tk.getPath(), tk.getLineNumber(), (currentNanoTime - tk.getNanoTime()), false);
	}

	@Override
	public String dump() {
		final StringBuffer output = new StringBuffer();
		final Object[] sourceFiles = sourceManager.getSourceFiles();
		for (int i = 0; i < sourceFiles.length; ++i) {
			final ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics((String) sourceFiles[i]);
			long totalPageExecutionTime = 0;
			// Stays 1 when a file has no lines, and is never read after it is set.
			long averageLineExecutionTime = 1;
			for (final Object lineNumber : sourceLineMetrics.getLines()) {
				final ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
				totalPageExecutionTime += lineMetric.getNanoTime();
			}
			if (sourceLineMetrics.getLines().length > 0) {
				averageLineExecutionTime = totalPageExecutionTime / sourceLineMetrics.getLines().length;
			}
			for (final Object lineNumber : sourceLineMetrics.getLines()) {
				final ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);

				// Shows each line's share of its file's total time as a percentage. Example: 250
				// of 1000 ns gives 25.0. A total of zero divides by 1 instead.
				output.append((String) sourceFiles[i] + ":" + lineNumber + " -> " + lineMetric.toString() + " (" + (double) lineMetric.getNanoTime()
						/ ((totalPageExecutionTime > 0) ? totalPageExecutionTime : 1L) * 100.0 + ") <br>");
			}
		}
		return output.toString();
	}

	@Override
	public Object[] getSourceFiles() {
		return sourceManager.getSourceFiles();
	}

	@Override
	public Map<Integer, ILineMetric> getLineMetrics(final String file) {
		final Map<Integer, ILineMetric> lineMet = new HashMap<Integer, ILineMetric>();
		final ISourceLineMetrics sourceLineMetrics = sourceManager.getSourceLineMetrics(file);
		if (sourceLineMetrics == null) {
			if (LINE_LOGGING != null) {
				FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#getLineMetrics,No metrics found for: " + file);
			}
			// Returns null, not an empty map, when the file has no metrics.
			return null;
		}
		for (final Object lineNumber : sourceLineMetrics.getLines()) {
			final ILineMetric lineMetric = sourceLineMetrics.getLineMetric((Integer) lineNumber);
			lineMet.put((Integer) lineNumber, lineMetric);
		}
		return lineMet;
	}

	@Override
	public ISourceLineMetrics getSourceLineMetrics(final String file) {
		return sourceManager.getSourceLineMetrics(file);
	}

	@Override
	public void reset(final Object path) {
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
	public void remove(final Object path) {
		sourceManager.remove(path);
	}

	@Override
	public void classLineNumber(final int line, final String className) {
		sourceManager.classLineNumber(line, className);
	}

	@Override
	public boolean hasTrackedClassLineNumber(final int line, final String className) {
		return sourceManager.hasTrackedClassLineNumber(line, className);
	}

	@Override
	/**
	 * Add transformer to JVM runtime.
	 */
	public void addTransformer() {
		// Removing first keeps the transformer from being registered twice when this is called
		// again.
		inst.removeTransformer(transformer);
		inst.addTransformer(transformer);
		// Clears metrics and restarts the engine, so compiled pages load again with or without
		// instrumentation.
		clearClassCache();
		isTransformerActive = true;
	}

	@Override
	/**
	 * Remove transformer from JVM runtime.
	 */
	public void removeTransformer() {
		inst.removeTransformer(transformer);
		clearClassCache();
		isTransformerActive = false;
	}

	public static void setClassLoader(final ClassLoader cl) {
		// Only the first loader passed is kept; later calls do nothing.
		if (classLoader == null) {
			classLoader = cl;
		}
	}

	public void isShuttingDown(final boolean shuttingDown) {
		this.isShuttingDown = shuttingDown;
	}

	@Override
	public void clearClassCache() {
		// No restart during shutdown.
		if (isShuttingDown) {
			return;
		}

		final RailoLinePerformanceInstrumentation instance = RailoLinePerformanceInstrumentation.getInstance();
		instance.clear();
		instance.reset();

		try {
			// Reached by reflection with the stored loader, without initializing the class; a null
			// loader means the bootstrap loader.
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

			// Calls the factory's private _restart on the engine instance found through
			// getInstance and getCFMLEngineFactory.
			restart.invoke(cfmlEngineFactory);

			if (LINE_LOGGING != null) {
				FusionLoggerServiceHook.getLogger().log("pointcuts", "RailoLinePerformanceInstrumentation#clearClassCache,Cleared Lucee class cache");
			}

		} catch (final Exception ignored) {
		}
	}

	@Override
	public void setActive(final boolean state) {
		// Only a real change of state touches the transformer and restarts the engine.
		if (isTransformerActive && state) {
			return;
		} else if (!isTransformerActive && !state) {
			return;
		}

		if (state) {
			addTransformer();
		} else {
			removeTransformer();
		}
	}

	public static int returnInt(int i) {
		return i;
	}
}
