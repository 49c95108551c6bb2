/*
 * Gives static entry points to a native library. Most methods are native declarations, and the
 * Java code around them probes whether the natives are bound, picks the newest available call and
 * turns event toggles into numbered calls. UnsatisfiedLinkError signals that a native entry point
 * is absent: isInstalled and getVersion catch it once and cache the answer, and the line-number
 * methods catch it to fall back to an older native call. Listing calls return void and take a
 * listener, so their results come back through that listener.
 */
package com.valbevan.fusionreactor.plugin.jvmti.api;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointHook;
import com.valbevan.fusionreactor.plugin.jvmti.IClassListener;
import com.valbevan.fusionreactor.plugin.jvmti.IClassPrepareHook;
import com.valbevan.fusionreactor.plugin.jvmti.IExceptionHook;
import com.valbevan.fusionreactor.plugin.jvmti.IFieldHook;
import com.valbevan.fusionreactor.plugin.jvmti.IFileLoadHook;
import com.valbevan.fusionreactor.plugin.jvmti.IGCRootsListener;
import com.valbevan.fusionreactor.plugin.jvmti.IHeapHistogramListener;
import com.valbevan.fusionreactor.plugin.jvmti.ILineNumberListener;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IMonitorListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.ISteppingAbortedHook;
import com.valbevan.fusionreactor.plugin.jvmti.ISuspendListener;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadHook;
import com.valbevan.fusionreactor.plugin.jvmti.IThreadListener;
import com.valbevan.fusionreactor.plugin.jvmti.impl.Signature;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeoutException;

public class JvmtiApi {

	/**
	 * Null until the first isInstalled call, then holds the probe result; volatile so other
	 * threads see the cached answer.
	 */
	private static volatile Boolean INSTALLED = null;

	public static final boolean isInstalled() {
		if (INSTALLED == null) {
			try {
				// Any bound native works as a probe: the returned activity flag is discarded, and
				// only whether the call links matters.
				JvmtiApi.isActive();
				INSTALLED = true;
			} catch (UnsatisfiedLinkError use) {
				INSTALLED = false;
			}
		}
		return INSTALLED;
	}

	public static final native boolean isActive();

	public static final native boolean setActive(boolean active);

	public static final native void registerClassPrepareHook(IClassPrepareHook hook);

	public static final native void registerBreakpointHook(IBreakpointHook hook);

	public static final native void registerExceptionHook(IExceptionHook hook);

	public static final native void registerThreadHook(IThreadHook hook);

	public static final native void registerFieldHook(IFieldHook hook);

	public static final native void clearBreakpoint(BreakpointLocation breakpoint);

	public static final native void setBreakpoint(BreakpointLocation breakpoint);

	public static final native void setFieldAccessWatch(Class clazz, Field field);

	public static final native void clearFieldAccessWatch(Class clazz, Field field);

	public static final native void setFieldModificationWatch(Class clazz, Field field);

	public static final native void clearFieldModificationWatch(Class clazz, Field field);

	public static final native void listClasses(IClassListener listener);

	public static final native void listVariables(Thread thread, int depth, int frameCount,
			ILocalVariableListener listener);

	public static final native void listStack(Thread thread, int maxDepth, IStackTraceListener listener);

	public static final native void listOwnedMonitors(Thread thread, int maxStackFrameDepth, IMonitorListener listener);

	public static final native void listThreads(IThreadListener listener);

	public static final native String getSourceDebugExtension(Class clazz);

	public static final native void registerOsgiClass(String qualifiedClassName, Class clazz);

	public static final native String getSourceFileName(Class clazz);

	/**
	 * Older line-number entry point that takes the Method or Constructor object itself; it is used
	 * only when getLineNumbersV2 is not linked.
	 */
	private final static native void getLineNumbers(Object obj, ILineNumberListener lineNumberListener);

	private final static native void getLineNumbersV2(Class cls, String sig, ILineNumberListener lineNumberListener);

	public static final void getLineNumbersForMethod(Method m, ILineNumberListener lineNumberListener) {
		try {
			// The V2 call identifies the method by its declaring class plus its name joined to the
			// string from Signature.getSignature.
			getLineNumbersV2(m.getDeclaringClass(), m.getName() + Signature.getSignature(m), lineNumberListener);
		} catch (UnsatisfiedLinkError usle) {
			getLineNumbers(m, lineNumberListener);
		}

	}

	public static final void getLineNumbersForConstructor(Constructor con, ILineNumberListener lineNumberListener) {
		try {
			// A static constructor is looked up under <clinit> and an instance one under <init>,
			// matching the JVM's special method names.
			if (Modifier.isStatic(con.getModifiers()))
				getLineNumbersV2(con.getDeclaringClass(), "<clinit>" + Signature.getSignature(con),
						lineNumberListener);
			else
				getLineNumbersV2(con.getDeclaringClass(), "<init>" + Signature.getSignature(con), lineNumberListener);
		} catch (UnsatisfiedLinkError usle) {
			// The older call is skipped for static constructors, so without V2 support the
			// listener receives no line numbers for them.
			if (!Modifier.isStatic(con.getModifiers()))
				getLineNumbers(con, lineNumberListener);
		}

	}

	public static final native void setVariable(Thread thread, int stackFrameDepth, String name, Object value);

	// event is a JVMTI event number (58 exception, 59 exception catch, 62 breakpoint,
	// 63 field access, 64 field modification)
	private static native void setEventNotificationMode(Thread t, int event, boolean enabled);

	/**
	 * Each enable/disable pair below toggles one event kind for a single thread by passing its
	 * event number to setEventNotificationMode, so a new event kind needs only another pair with
	 * its number.
	 */
	public static final void enableExceptionEvents(Thread t) {
		setEventNotificationMode(t, 58, true);
	}

	public static final void disableExceptionEvents(Thread t) {
		setEventNotificationMode(t, 58, false);
	}

	public static final void enableExceptionCatchEvents(Thread t) {
		setEventNotificationMode(t, 59, true);
	}

	public static final void disableExceptionCatchEvents(Thread t) {
		setEventNotificationMode(t, 59, false);
	}

	public static final void enableBreakpointEvents(Thread t) {
		setEventNotificationMode(t, 62, true);
	}

	public static final void disableBreakpointEvents(Thread t) {
		setEventNotificationMode(t, 62, false);
	}

	public static final void enableFieldAccessEvents(Thread t) {
		setEventNotificationMode(t, 63, true);
	}

	public static final void disableFieldAccessEvents(Thread t) {
		setEventNotificationMode(t, 63, false);
	}

	public static final void enableFieldModificationEvents(Thread t) {
		setEventNotificationMode(t, 64, true);
	}

	public static final void disableFieldModificationEvents(Thread t) {
		setEventNotificationMode(t, 64, false);
	}

	public static final native int setMaxStepDuration(int durationMillis);

	/**
	 * Caches the result of getApiVersion and stays null until getVersion first runs; it is not
	 * volatile, so concurrent first calls may each query the native.
	 */
	private static Integer CURRENT_API_VERSION = null;

	private static native int getApiVersion();

	/**
	 * Version levels compared against getVersion; API_VERSION_1 also stands for a library without
	 * getApiVersion.
	 */
	public static final int API_VERSION_1 = 1;
	public static final int API_VERSION_2 = 2;
	public static final int API_VERSION_3 = 3;
	public static final int API_VERSION_4 = 4;
	public static final int API_VERSION_5 = 5;

	public static final int getVersion() {
		if (CURRENT_API_VERSION == null) {
			try {
				// A library lacking getApiVersion throws UnsatisfiedLinkError and is then treated
				// as version 1.
				CURRENT_API_VERSION = getApiVersion();
			} catch (UnsatisfiedLinkError usle) {
				CURRENT_API_VERSION = API_VERSION_1;
			}
		}
		return CURRENT_API_VERSION;
	}

	public static final native void suspendThread(Thread thread, ISuspendListener listener);

	public static final native void resumeThread(Thread thread, int operation);

	public static final native void registerSteppingAbortedHook(ISteppingAbortedHook hook);

	public static final native void heapHistogram(IHeapHistogramListener listener, long timeout) throws TimeoutException;

	public static final native void forceGC();

	private static native void heapHistogramToFile(String filename, long timeout) throws TimeoutException;

	/**
	 * Public wrapper that rejects a null file and passes the absolute path, so a relative File
	 * resolves against the current working directory before the native call.
	 */
	public final static void heapHistogramToFile(File dumpLocation, long timeout) throws TimeoutException {
		if (dumpLocation == null)
			throw new IllegalArgumentException("file is null");
		heapHistogramToFile(dumpLocation.getAbsolutePath(), timeout);
	}

	public static final native String getLibraryVersionString();

	public static final native void gcRoots(IGCRootsListener listener, String signature, long timeout, int maxDepth) throws TimeoutException;

	public static final native void registerFileLoadHook(IFileLoadHook hook);

	public static final native int getStackDepth(Thread thread);

	public static native boolean isFastSteppingEnabled();

	public static native boolean isExceptionsEnabled();

	/**
	 * True whenever the detected version is below 5, including the version 1 fallback used when
	 * getApiVersion is missing.
	 */
	public static boolean isOutOfDate() {
		return getVersion() < API_VERSION_5;
	}

	public static final native void listContendedMonitor(Thread thread, IMonitorListener listener);
}
