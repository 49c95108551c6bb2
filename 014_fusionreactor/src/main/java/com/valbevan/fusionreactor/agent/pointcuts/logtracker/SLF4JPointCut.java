/*
 * Mirrors calls to the warn and error methods of SLF4J Logger implementations, found under a
 * configurable set of logging-library package prefixes, into the agent's log tracking. Each time
 * advice is requested, it first copies the current trace id, span id and trace flags into the
 * application's MDC. It then takes the first String argument as the message and expands its
 * placeholders with the application's own MessageFormatter, called through reflection. Finally it
 * appends the first Throwable argument and passes the result to the tracker for the call's level.
 * Failures are only debug-logged, and the base class's advice is returned either way.
 */
package com.valbevan.fusionreactor.agent.pointcuts.logtracker;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.log.LogUtils;
import java.mixins.fusionreactor.api.log.slf4j.MDCAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SLF4JPointCut extends AbstractPointCut {

	/**
	 * Prefixes are slash-separated internal names, the same form as the className tested in
	 * classMatches; the property key and these defaults are both handed to PointCutUtil to build
	 * the set.
	 */
	private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty(
			"fr.pointcut.slf4j.packages", "org/slf4j/", "org/apache/logging/", "org/apache/log4j/", "ch/qos/logback/",
			"org/apache/commons/");

	public SLF4JPointCut() {
	}

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
								ClassLoader loader) {
		// Null names and the one excluded helper class are rejected by cheap string checks before
		// the interface check, which has to read the class hierarchy.
		return className != null && !className.equals("org/slf4j/helpers/MarkerIgnoringBase") &&
				PointCutUtil.startsWith(PACKAGES, className) &&
				PointCutUtil.implementsInterface(classReader, "org/slf4j/Logger", loader);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className,
						   int access, String name, String desc, String signature, String[] exceptions) {
		// Every overload named warn or error matches, whatever its descriptor, so calls that take
		// a Marker first or a varargs array all reach getAdvice.
		return "warn".equals(name) ||
				"error".equals(name);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public IAdvice getAdvice(Object[] args) {
		try {
			try {
				// The MDC update has its own try, so failing to load or invoke org.slf4j.MDC does
				// not stop the log from being tracked below.
				ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();
				if (tracesAPIWrapper != null) {
					Class<?> mdc = Class.forName("org.slf4j.MDC");
					Method adapterGetter = mdc.getMethod("getMDCAdapter");

					Object invocationResult = adapterGetter.invoke(mdc);
					if ((invocationResult instanceof MDCAdapter)) {
						MDCAdapter mdcAdapter = (MDCAdapter) invocationResult;
						String traceID = tracesAPIWrapper.getTraceID();
						// A null id removes the key, so a value left by an earlier trace is not
						// reported with this message; the span and flags keys follow the same
						// rule.
						if (traceID != null) {
							mdcAdapter.put("trace_id", traceID);
						} else {
							mdcAdapter.remove("trace_id");
						}
						String spanID = tracesAPIWrapper.getSpanID();
						if (spanID != null) {
							mdcAdapter.put("span_id", spanID);
						} else {
							mdcAdapter.remove("span_id");
						}
						String traceFlags = tracesAPIWrapper.getTraceFlags();
						if (traceFlags != null) {
							mdcAdapter.put("trace_flags", traceFlags);
						} else {
							mdcAdapter.remove("trace_flags");
						}
					}
				}
			} catch (Throwable  t) {
				PointCutUtil.debugLogException("Failed to inject trace information into MDC", t);
			}

			// The name is always warn or error, per matches, so upper-casing gives WARN or ERROR,
			// the names LoggingLevels.valueOf expects.
			String loggingLevel = PointCutUtil.getMethodName(args).toUpperCase();
			Object[] methodArgs = (Object[]) PointCutUtil.getMethodArguments(args);
			String logMessage = null;
			boolean seenMessage = false;
			Object mFormatter = null;
			java.util.List<Object> frLogArgs = new ArrayList<Object>();
			java.util.List<Object> logArgs = new ArrayList<Object>();

			// The formatter is loaded through the logger's own class loader, so the application's
			// SLF4J copy is used; with a null loader mFormatter stays null and the raw message is
			// tracked unformatted.
			ClassLoader classLoader = PointCutUtil.getTarget(args).getClass().getClassLoader();

			if (classLoader != null) {
				Class formatter = Class.forName("org.slf4j.helpers.MessageFormatter", true,
						classLoader);
				if (formatter != null) {
					mFormatter = formatter.newInstance();
				}
			}

			// Arguments before the first String, such as a Marker, are skipped, and every argument
			// after it counts as a parameter, with arrays flattened: warn(marker, "a {} b {}", new
			// Object[]{1, 2}) yields message "a {} b {}" and logArgs [1, 2].
			for (Object arg : methodArgs) {
				if (!seenMessage) {
					if (arg instanceof String) {
						logMessage = (String) arg;
						frLogArgs.add(logMessage);
						seenMessage = true;
					}
				} else {
					if (arg != null && arg.getClass().isArray()) {
						logArgs.addAll(Arrays.asList((Object[]) arg));
					} else {
						logArgs.add(arg);
					}
				}
			}

			// logArgs is rebuilt as [message, Object[] params] to fit arrayFormat(String,
			// Object[]); "a {} b {}" with [1, 2] formats to "a 1 b 2", which replaces the raw
			// message at index 0.
			if (logArgs.size() > 0) {
				Object[] oldParams = logArgs.toArray();
				logArgs.clear();
				logArgs.add(0, logMessage);
				logArgs.add(oldParams);
				Class[] paramTypes = new Class[] { String.class, Object[].class };
				Object[] params = logArgs.toArray();
				if (mFormatter != null) {
					Object tuple = Reflection.callDeclaredMethodRecursive("arrayFormat", params, mFormatter,
							paramTypes);
					if (tuple != null) {
						Object formattedMessage = Reflection
								.callDeclaredMethodRecursive("getMessage", null, tuple, null);
						frLogArgs.remove(logMessage);
						frLogArgs.add(0, formattedMessage);
					}
				}
			}

			// Any Throwable in the original arguments is added after the message, even though it
			// may also have been passed as a formatting parameter.
			Throwable ex = getThrowable(methodArgs);
			if (ex != null) {
				frLogArgs.add(ex);
			}

			// The list is empty only when there was no String argument and no Throwable; in that
			// case nothing is tracked.
			if (frLogArgs.size() > 0) {
				LoggingLevels.valueOf(loggingLevel).doLog(frLogArgs.toArray());
			}
		} catch (Throwable e) {
			PointCutUtil.debugLogException(e);
		}
		return super.getAdvice(args);
	}

	/**
	 * Scans the arguments in order and returns the first Throwable, or null if there is none.
	 */
	private Throwable getThrowable(Object[] args) {
		for (Object arg : args) {
			if (arg instanceof Throwable) {
				return (Throwable) arg;
			}
		}
		return null;
	}

	/**
	 * Constant names must equal the upper-cased method names; any other name would make valueOf
	 * throw, and that exception is caught and debug-logged in getAdvice.
	 */
	private static enum LoggingLevels {
		ERROR {
			@Override
			public void doLog(Object[] logArgs) {
				LogUtils.trackLogError(logArgs);
			}
		},
		WARN {
			@Override
			public void doLog(Object[] logArgs) {
				LogUtils.trackLogWarn(logArgs);
			}
		};

		public abstract void doLog(Object[] logArgs);

		private LoggingLevels() {
		}
	}
}
