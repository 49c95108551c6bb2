/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in's native library: {@link #HANDLER} receives every call to a native method of
 * JvmtiApi (see {@link NativeBinder}) as (JvmtiApi.class, null, {name, descriptor, arguments}) and
 * answers it the way the native library's JNI function would, calling back into the debugger's
 * Java objects by reflection as the library does through JNI.
 * <p>
 * Stack depths count frames from the bottom of the stack: the top frame of a thread with n frames
 * has depth n. For the calling thread, the top is the frame that called JvmtiApi.
 * <p>
 * Without a socket jdwp agent in server mode on this JVM the library counts as not installed: every
 * call throws UnsatisfiedLinkError, as calls to an unloaded native library do. When the debug
 * connection cannot be made (another debugger holds it), setActive(true) answers false.
 */
public final class FrJvmti implements InvocationHandler {

    public static final InvocationHandler HANDLER = new FrJvmti();

    static final int API_VERSION = 5;
    static final String VERSION = "frjvmti stand-in 5.0 (JDI)";

    // results of the hooks, as IBreakpointListener defines them
    static final int PARKING = 0;
    static final int STOP = 1;
    static final int CONTINUE = 2;
    static final int STEP_IN = 3;
    static final int STEP_OUT = 4;
    static final int STEP_OVER = 5;
    static final int STOP_WITH_TIMEOUT = 6;
    static final int FIELD_MODIFICATION_COMPLETE = 7;
    static final int NOOP = 8;

    // JVMTI event numbers passed to setEventNotificationMode
    static final int EVENT_EXCEPTION = 58;
    static final int EVENT_EXCEPTION_CATCH = 59;
    static final int EVENT_BREAKPOINT = 62;
    static final int EVENT_FIELD_ACCESS = 63;
    static final int EVENT_FIELD_MODIFICATION = 64;

    private static final String API_CLASS = NativeBinder.TARGET.replace('/', '.');
    private static final long WORK_TIMEOUT_SECONDS = Long.getLong("frjvmti.timeout.seconds", 120L);

    /**
     * JvmtiApi as the debugger's bundle loaded it, and the classes it registered by name.
     */
    static volatile Class<?> apiClass;
    static final Map<String, Class<?>> osgiClasses = new ConcurrentHashMap<String, Class<?>>();

    static volatile Object breakpointHook;
    static volatile Object classPrepareHook;
    static volatile Object exceptionHook;
    static volatile Object threadHook;
    static volatile Object fieldHook;
    static volatile Object steppingAbortedHook;
    private static volatile Object fileLoadHook;
    private static volatile ClassFileTransformer redefinitionWatcher;

    static volatile boolean active;
    /**
     * Seconds a step may run before it is aborted; 0 or less means no limit.
     */
    static volatile int maxStepDuration = 15;

    private static final Object connectLock = new Object();
    private static volatile String address;
    private static volatile boolean addressKnown;
    private static volatile Events events;

    /**
     * The stand-in's own threads: they run the debug connection, so they are never stopped,
     * suspended or reported.
     */
    private static final Set<Thread> ownThreads = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>()));
    private static final AtomicInteger threadCount = new AtomicInteger();
    static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "frjvmti-worker-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            ownThreads.add(t);
            return t;
        }
    });

    /**
     * Hook calls waiting to be run in their thread by Dispatch.run.
     */
    private static final Map<Long, Callable<Integer>> pending = new ConcurrentHashMap<Long, Callable<Integer>>();
    private static final AtomicLong pendingIds = new AtomicLong();
    /**
     * Classes prepared by threads while they ran a hook, for prepareClass in the thread when the hook returns.
     */
    private static final Map<Thread, Queue<Class<?>>> preparedInHook = new ConcurrentHashMap<Thread, Queue<Class<?>>>();

    private FrJvmti() {
    }

    static void log(String message) {
        if (Boolean.getBoolean("frjvmti.quiet")) {
            return;
        }
        System.err.println("frjvmti: " + message);
    }

    static boolean isOwnThread(Thread t) {
        return ownThreads.contains(t);
    }

    static Thread newOwnThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        ownThreads.add(t);
        return t;
    }

    static boolean isOwnThreadName(String name) {
        return name.startsWith("frjvmti-") || name.startsWith("JDI ");
    }

    // ------------------------------------------------------------------ dispatch

    @Override
    public Object invoke(Object proxy, Method m, Object[] call) throws Throwable {
        if (proxy instanceof Class) {
            apiClass = (Class<?>) proxy;
        }
        String name = (String) call[0];
        Object[] a = (Object[]) call[2];
        requireAgent();
        switch (name) {
            case "isActive":
                return active;
            case "setActive":
                return setActive((Boolean) a[0]);
            case "getApiVersion":
                return API_VERSION;
            case "getLibraryVersionString":
                return VERSION;
            case "isFastSteppingEnabled":
                return Boolean.getBoolean("fr.jvmti.enable.fast.stepping");
            case "isExceptionsEnabled":
                return isExceptionsEnabled();
            case "setMaxStepDuration": {
                int previous = maxStepDuration;
                maxStepDuration = (Integer) a[0];
                return previous;
            }
            case "registerOsgiClass":
                osgiClasses.put((String) a[0], (Class<?>) a[1]);
                return null;
            case "registerBreakpointHook":
                breakpointHook = a[0];
                return null;
            case "registerClassPrepareHook":
                classPrepareHook = a[0];
                eventsIfActive().classPrepareHookChanged();
                return null;
            case "registerExceptionHook":
                exceptionHook = a[0];
                eventsIfActive().exceptionHookChanged();
                return null;
            case "registerThreadHook":
                threadHook = a[0];
                eventsIfActive().threadHookChanged();
                return null;
            case "registerFieldHook":
                fieldHook = a[0];
                return null;
            case "registerSteppingAbortedHook":
                steppingAbortedHook = a[0];
                return null;
            case "registerFileLoadHook":
                registerFileLoadHook(a[0]);
                return null;
            case "listClasses":
                listClasses(a[0]);
                return null;
            case "listThreads":
                listThreads(a[0]);
                return null;
            case "forceGC":
                System.gc();
                return null;
            case "heapHistogram":
                Heap.histogram(a[0], (Long) a[1]);
                return null;
            case "heapHistogramToFile":
                Heap.histogramToFile((String) a[0], (Long) a[1]);
                return null;
            case "gcRoots":
                Heap.gcRoots(events(), a[0], (String) a[1], (Long) a[2], (Integer) a[3]);
                return null;
            case "getSourceFileName":
                return getSourceFileName((Class<?>) a[0]);
            case "getSourceDebugExtension":
                return getSourceDebugExtension((Class<?>) a[0]);
            case "getLineNumbers":
                getLineNumbers((Member) a[0], a[1]);
                return null;
            case "getLineNumbersV2":
                getLineNumbersV2((Class<?>) a[0], (String) a[1], a[2]);
                return null;
            case "setBreakpoint":
                events().setBreakpoint((Member) call(a[0], "getMember"), (Long) call(a[0], "getLocation"));
                return null;
            case "clearBreakpoint":
                events().clearBreakpoint((Member) call(a[0], "getMember"), (Long) call(a[0], "getLocation"));
                return null;
            case "setFieldAccessWatch":
                events().setFieldWatch((Field) a[1], false, true);
                return null;
            case "clearFieldAccessWatch":
                events().setFieldWatch((Field) a[1], false, false);
                return null;
            case "setFieldModificationWatch":
                events().setFieldWatch((Field) a[1], true, true);
                return null;
            case "clearFieldModificationWatch":
                events().setFieldWatch((Field) a[1], true, false);
                return null;
            case "setEventNotificationMode":
                setEventNotificationMode((Thread) a[0], (Integer) a[1], (Boolean) a[2]);
                return null;
            case "getStackDepth":
                return getStackDepth((Thread) a[0]);
            case "listStack":
                listStack((Thread) a[0], (Integer) a[1], a[2]);
                return null;
            case "listVariables":
                listVariables((Thread) a[0], (Integer) a[1], (Integer) a[2], a[3]);
                return null;
            case "setVariable":
                setVariable((Thread) a[0], (Integer) a[1], (String) a[2], a[3]);
                return null;
            case "listOwnedMonitors":
                listOwnedMonitors((Thread) a[0], (Integer) a[1], a[2]);
                return null;
            case "listContendedMonitor":
                listContendedMonitor((Thread) a[0], a[1]);
                return null;
            case "suspendThread":
                suspendThread((Thread) a[0], a[1]);
                return null;
            case "resumeThread":
                resumeThread((Thread) a[0], (Integer) a[1]);
                return null;
            default:
                throw new UnsatisfiedLinkError("frjvmti stand-in has no function " + name + call[1]);
        }
    }

    /**
     * Calls to the library need the -javaagent and a jdwp agent to connect to; without the jdwp
     * agent the library counts as missing.
     */
    private static void requireAgent() {
        if (!addressKnown) {
            synchronized (connectLock) {
                if (!addressKnown) {
                    address = FrJvmtiAgent.getInstrumentation() == null ? null : Jdi.findAddress();
                    addressKnown = true;
                    if (address == null) {
                        log("no usable jdwp agent: the JVM needs -agentlib:jdwp=transport=dt_socket,server=y,"
                                + "suspend=n,address=<loopback>:<port> (and this jar as -javaagent)");
                    }
                }
            }
        }
        if (address == null) {
            throw new UnsatisfiedLinkError("frjvmti stand-in: no jdwp agent (dt_socket, server=y) in this JVM");
        }
    }

    static boolean isExceptionsEnabled() {
        String configured = System.getProperty("fr.jvmti.enable.exceptions");
        if (configured != null) {
            return Boolean.parseBoolean(configured);
        }
        // off by default on ColdFusion, as the library does
        return System.getProperty("coldfusion.home") == null;
    }

    /**
     * The debug connection, made on first use.
     */
    static Events events() {
        Events current = events;
        if (current != null) {
            return current;
        }
        synchronized (connectLock) {
            if (events == null) {
                try {
                    events = onWorker(new Callable<Events>() {
                        @Override
                        public Events call() throws Exception {
                            Jdi jdi = Jdi.attach(address);
                            return new Events(jdi);
                        }
                    });
                    log("attached to this JVM's jdwp agent at " + address);
                } catch (RuntimeException e) {
                    throw capabilityException("cannot attach to this JVM's jdwp agent at " + address + ": " + e, e);
                }
            }
            return events;
        }
    }

    /**
     * The connection while the library is active, else a stand-in that ignores hook changes (they
     * take effect on activation).
     */
    private static Events eventsIfActive() {
        Events current = events;
        return active && current != null ? current : Events.NONE;
    }

    private static boolean setActive(boolean on) {
        if (on) {
            try {
                events().activate();
                active = true;
            } catch (RuntimeException e) {
                log("cannot activate: " + e);
                active = false;
            }
        } else {
            active = false;
            Events current = events;
            if (current != null) {
                current.deactivate();
            }
        }
        return active;
    }

    // ------------------------------------------------------------------ work on the stand-in's threads

    /**
     * Runs JDI work on one of the stand-in's threads and waits for it, so that the thread making
     * the call (which may be the one to inspect) holds nothing the work needs. Exceptions come back
     * as they were thrown.
     */
    static <T> T onWorker(Callable<T> work) {
        if (isOwnThread(Thread.currentThread())) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw jvmtiException(String.valueOf(e), e);
            }
        }
        Future<T> future = workers.submit(work);
        try {
            return future.get(WORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw jvmtiException(String.valueOf(cause), cause);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw jvmtiException("the debug connection did not answer in " + WORK_TIMEOUT_SECONDS + " s", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw jvmtiException("interrupted", e);
        }
    }

    /**
     * Runs work with the thread suspended (an extra suspension, undone afterwards).
     */
    static <T> T withSuspended(final Thread thread, final ThreadWork<T> work) {
        final Events ev = events();
        return onWorker(new Callable<T>() {
            @Override
            public T call() throws Exception {
                ThreadReference tr = ev.jdi().thread(thread);
                tr.suspend();
                try {
                    return work.run(ev, tr, visibleFrames(tr.frames()));
                } finally {
                    tr.resume();
                }
            }
        });
    }

    interface ThreadWork<T> {
        T run(Events ev, ThreadReference thread, List<StackFrame> frames) throws Exception;
    }

    /**
     * The frames as the native library's callers see them: the stand-in's own frames, and the
     * reflection frames it calls the hooks through, are left out, as the native library's frames
     * are not Java frames.
     */
    static List<StackFrame> visibleFrames(List<StackFrame> frames) {
        List<StackFrame> visible = new ArrayList<StackFrame>(frames.size());
        boolean libraryBelow = false;
        for (int i = frames.size() - 1; i >= 0; i--) {
            StackFrame frame = frames.get(i);
            String type = frame.location().declaringType().name();
            if (type.startsWith("frjvmti.")) {
                libraryBelow = true;
            } else if (libraryBelow && (type.startsWith("jdk.internal.reflect.") || type.startsWith("sun.reflect.")
                    || type.equals("java.lang.reflect.Method"))) {
                // the reflective call of a hook
            } else {
                libraryBelow = false;
                visible.add(frame);
            }
        }
        Collections.reverse(visible);
        return visible;
    }

    /**
     * The index (from the top) of the frame with the given depth, for a thread with these frames.
     * For the calling thread the depth counts from the frame that called JvmtiApi.
     */
    static int indexOfDepth(List<StackFrame> frames, int depth) {
        return frames.size() - depth;
    }

    /**
     * The index (from the top) of the frame that called JvmtiApi, in the frames of the calling
     * thread.
     */
    static int callerIndex(List<StackFrame> frames) {
        int i = 0;
        while (i < frames.size() && !frames.get(i).location().declaringType().name().equals(API_CLASS)) {
            i++;
        }
        while (i < frames.size() && frames.get(i).location().declaringType().name().equals(API_CLASS)) {
            i++;
        }
        return i < frames.size() ? i : 0;
    }

    // ------------------------------------------------------------------ hooks run in their thread

    /**
     * Runs a hook call in the given thread, which must be stopped at an event, and returns its
     * answer. Called on the stand-in's threads.
     */
    static int runInThread(Events ev, ThreadReference thread, Callable<Integer> hookCall) {
        long id = pendingIds.incrementAndGet();
        pending.put(id, hookCall);
        ev.enterHook(thread);
        try {
            Value answer = ev.jdi().dispatchType().invokeMethod(thread, ev.jdi().dispatchRun(),
                    Collections.<Value>singletonList(ev.jdi().vm().mirrorOf(id)),
                    com.sun.jdi.ClassType.INVOKE_SINGLE_THREADED);
            return ((com.sun.jdi.IntegerValue) answer).value();
        } catch (Exception e) {
            log("cannot run the hook in thread " + safeName(thread) + ": " + e);
            return CONTINUE;
        } finally {
            ev.leaveHook(thread);
            pending.remove(id);
        }
    }

    static String safeName(ThreadReference thread) {
        try {
            return thread.name();
        } catch (RuntimeException e) {
            return String.valueOf(thread);
        }
    }

    /**
     * Called by Dispatch.run in the stopped thread.
     */
    static int runPending(long id) {
        Callable<Integer> hookCall = pending.get(id);
        if (hookCall == null) {
            return CONTINUE;
        }
        try {
            Integer answer = hookCall.call();
            return answer == null ? CONTINUE : answer;
        } catch (Throwable t) {
            log("hook failed: " + t);
            return CONTINUE;
        } finally {
            Queue<Class<?>> classes;
            while ((classes = preparedInHook.remove(Thread.currentThread())) != null) {
                for (Class<?> clazz : classes) {
                    Object hook = classPrepareHook;
                    try {
                        if (hook != null) {
                            call(hook, "prepareClass", Thread.currentThread(), clazz);
                        }
                    } catch (Exception e) {
                        log("class prepare hook failed: " + e);
                    }
                }
            }
        }
    }

    /**
     * Called on the stand-in's threads while the thread that prepared the class runs a hook.
     */
    static void prepareAfterHook(Thread thread, Class<?> clazz) {
        Queue<Class<?>> classes = preparedInHook.get(thread);
        if (classes == null) {
            classes = new ConcurrentLinkedQueue<Class<?>>();
            preparedInHook.put(thread, classes);
        }
        classes.add(clazz);
    }

    // ------------------------------------------------------------------ the debugger's objects

    /**
     * Calls a public method of one of the debugger's objects by name, as the library does through
     * JNI; an exception thrown by the method is thrown on.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Method method = findMethod(target.getClass(), name, args.length);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
    }

    private static final Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();

    private static Method findMethod(Class<?> clazz, String name, int parameters) {
        String key = clazz.getName() + "@" + System.identityHashCode(clazz) + "." + name + "/" + parameters;
        Method found = methodCache.get(key);
        if (found == null) {
            for (Class<?> c = clazz; c != null && found == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == parameters && !m.isBridge()) {
                        found = m;
                        break;
                    }
                }
            }
            if (found == null) {
                return null;
            }
            found.setAccessible(true);
            methodCache.put(key, found);
        }
        return found;
    }

    /**
     * One of the debugger's classes, as registered with registerOsgiClass or else through the
     * loader of JvmtiApi.
     */
    static Class<?> osgiClass(String simpleName, String className) {
        Class<?> registered = osgiClasses.get(simpleName);
        if (registered != null) {
            return registered;
        }
        Class<?> api = apiClass;
        if (api != null) {
            try {
                return Class.forName(className, true, api.getClassLoader());
            } catch (ClassNotFoundException e) {
                // fall through
            }
        }
        return null;
    }

    static Object newBreakpointLocation(Member member, long location) {
        try {
            Class<?> c = osgiClass("BreakpointLocation", "com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation");
            Constructor<?> constructor = c.getConstructor(Member.class, long.class);
            return constructor.newInstance(member, location);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make a BreakpointLocation", e);
        }
    }

    static Object newThreadContext(Thread thread, int depth) {
        try {
            Class<?> c = osgiClass("ThreadContext", "com.valbevan.fusionreactor.plugin.jvmti.ThreadContext");
            Constructor<?> constructor = c.getConstructor(Thread.class, int.class);
            return constructor.newInstance(thread, Math.max(depth, 0));
        } catch (Exception e) {
            throw new IllegalStateException("cannot make a ThreadContext", e);
        }
    }

    static RuntimeException jvmtiException(String message, Throwable cause) {
        return newException("JVMTIException", "com.valbevan.fusionreactor.plugin.jvmti.exception.JVMTIException",
                message, cause);
    }

    static RuntimeException capabilityException(String message, Throwable cause) {
        return newException("JVMTICapabilityException",
                "com.valbevan.fusionreactor.plugin.jvmti.exception.JVMTICapabilityException", message, cause);
    }

    private static RuntimeException newException(String simpleName, String className, String message, Throwable cause) {
        Class<?> c = osgiClass(simpleName, className);
        if (c != null) {
            try {
                RuntimeException e = (RuntimeException) c.getConstructor(String.class).newInstance(message);
                if (cause != null) {
                    e.initCause(cause);
                }
                return e;
            } catch (Exception e) {
                // fall through
            }
        }
        return new IllegalStateException(message, cause);
    }

    // ------------------------------------------------------------------ classes

    private static void listClasses(Object listener) throws Exception {
        Instrumentation inst = FrJvmtiAgent.getInstrumentation();
        for (Class<?> c : inst.getAllLoadedClasses()) {
            if (!c.isPrimitive()) {
                call(listener, "classFound", c);
            }
        }
    }

    private static String getSourceFileName(final Class<?> clazz) {
        if (clazz == null || clazz.isPrimitive() || clazz.isArray()) {
            return "";
        }
        final Events ev = events();
        return onWorker(new Callable<String>() {
            @Override
            public String call() {
                return ev.jdi().sourceName(clazz);
            }
        });
    }

    private static String getSourceDebugExtension(final Class<?> clazz) {
        if (clazz == null || clazz.isPrimitive() || clazz.isArray()) {
            return "";
        }
        final Events ev = events();
        return onWorker(new Callable<String>() {
            @Override
            public String call() {
                return ev.jdi().sourceDebugExtension(clazz);
            }
        });
    }

    private static void getLineNumbers(final Member member, Object listener) throws Exception {
        final Events ev = events();
        List<long[]> lines = onWorker(new Callable<List<long[]>>() {
            @Override
            public List<long[]> call() {
                return lineTable(ev.jdi().method(member));
            }
        });
        reportLines(lines, listener);
    }

    private static void getLineNumbersV2(final Class<?> clazz, final String nameAndSignature, Object listener)
            throws Exception {
        final Events ev = events();
        List<long[]> lines = onWorker(new Callable<List<long[]>>() {
            @Override
            public List<long[]> call() {
                int paren = nameAndSignature.indexOf('(');
                return lineTable(ev.jdi().method(ev.jdi().type(clazz), nameAndSignature.substring(0, paren),
                        nameAndSignature.substring(paren)));
            }
        });
        reportLines(lines, listener);
    }

    private static List<long[]> lineTable(com.sun.jdi.Method method) {
        List<long[]> lines = new ArrayList<long[]>();
        if (method == null || method.isNative() || method.isAbstract()) {
            return lines;
        }
        try {
            for (Location l : method.allLineLocations()) {
                lines.add(new long[]{l.codeIndex(), l.lineNumber()});
            }
        } catch (AbsentInformationException e) {
            // compiled without line numbers
        }
        return lines;
    }

    private static void reportLines(List<long[]> lines, Object listener) throws Exception {
        for (long[] line : lines) {
            call(listener, "lineNumber", line[0], (int) line[1]);
        }
    }

    private static void registerFileLoadHook(Object hook) {
        Instrumentation inst = FrJvmtiAgent.getInstrumentation();
        fileLoadHook = hook;
        synchronized (connectLock) {
            if (hook != null && redefinitionWatcher == null) {
                redefinitionWatcher = new ClassFileTransformer() {
                    @Override
                    public byte[] transform(ClassLoader loader, String className, final Class<?> redefined,
                            ProtectionDomain pd, byte[] bytes) {
                        final Object current = fileLoadHook;
                        if (redefined != null && current != null) {
                            // reported once the redefinition is done
                            workers.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(50);
                                        call(current, "redefinedClass", redefined);
                                    } catch (Exception e) {
                                        log("file load hook failed: " + e);
                                    }
                                }
                            });
                        }
                        return null;
                    }
                };
                inst.addTransformer(redefinitionWatcher, true);
            } else if (hook == null && redefinitionWatcher != null) {
                inst.removeTransformer(redefinitionWatcher);
                redefinitionWatcher = null;
            }
        }
    }

    // ------------------------------------------------------------------ threads

    static List<Thread> liveThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] threads = new Thread[root.activeCount() + 16];
        int n;
        while ((n = root.enumerate(threads, true)) == threads.length) {
            threads = new Thread[threads.length * 2];
        }
        List<Thread> result = new ArrayList<Thread>(n);
        for (int i = 0; i < n; i++) {
            Thread t = threads[i];
            if (t != null && t.isAlive() && !isOwnThread(t) && !isOwnThreadName(t.getName())) {
                result.add(t);
            }
        }
        return result;
    }

    private static void listThreads(Object listener) throws Exception {
        for (Thread t : liveThreads()) {
            call(listener, "thread", t);
        }
    }

    private static void setEventNotificationMode(final Thread thread, final int event, final boolean enabled) {
        if (thread == null || isOwnThread(thread) || isOwnThreadName(thread.getName())) {
            return;
        }
        final Events ev = events();
        onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                ev.setEventEnabled(ev.jdi().thread(thread), event, enabled);
                return null;
            }
        });
    }

    private static int getStackDepth(final Thread thread) {
        final boolean self = thread == Thread.currentThread();
        return withSuspended(thread, new ThreadWork<Integer>() {
            @Override
            public Integer run(Events ev, ThreadReference tr, List<StackFrame> frames) {
                return self ? frames.size() - callerIndex(frames) : frames.size();
            }
        });
    }

    private static void listStack(final Thread thread, final int maxDepth, Object listener) throws Exception {
        List<Object[]> stack = withSuspended(thread, new ThreadWork<List<Object[]>>() {
            @Override
            public List<Object[]> run(Events ev, ThreadReference tr, List<StackFrame> frames) {
                List<Object[]> result = new ArrayList<Object[]>();
                for (int i = Math.max(indexOfDepth(frames, maxDepth), 0); i < frames.size(); i++) {
                    Location l = frames.get(i).location();
                    Member member = ev.jdi().member(l.method());
                    if (member != null) {
                        result.add(new Object[]{member, l.codeIndex()});
                    }
                }
                return result;
            }
        });
        for (Object[] frame : stack) {
            call(listener, "frame", newBreakpointLocation((Member) frame[0], (Long) frame[1]));
        }
    }

    private static void listVariables(final Thread thread, final int depth, final int count, Object listener)
            throws Exception {
        List<Object[]> variables = withSuspended(thread, new ThreadWork<List<Object[]>>() {
            @Override
            public List<Object[]> run(Events ev, ThreadReference tr, List<StackFrame> frames) throws Exception {
                List<String> names = new ArrayList<String>();
                List<String> types = new ArrayList<String>();
                List<Value> values = new ArrayList<Value>();
                int start = indexOfDepth(frames, depth);
                for (int i = Math.max(start, 0); i < frames.size() && i < start + count; i++) {
                    frameVariables(frames.get(i), names, types, values);
                }
                Object[] objects = ev.jdi().objectsOf(values);
                List<Object[]> result = new ArrayList<Object[]>();
                for (int i = 0; i < names.size(); i++) {
                    result.add(new Object[]{names.get(i), objects[i], types.get(i)});
                }
                return result;
            }
        });
        for (Object[] variable : variables) {
            Object goOn = call(listener, "variable", variable[0], variable[1], variable[2]);
            if (Boolean.FALSE.equals(goOn)) {
                break;
            }
        }
    }

    /**
     * "this" (for instance methods) and the variables live at the frame's location; without a
     * local variable table, the arguments as arg0, arg1, ...
     */
    private static void frameVariables(StackFrame frame, List<String> names, List<String> types, List<Value> values) {
        com.sun.jdi.Method method = frame.location().method();
        if (!method.isStatic()) {
            ObjectReference self = frame.thisObject();
            names.add("this");
            types.add(method.declaringType().signature());
            values.add(self);
        }
        if (method.isNative()) {
            return;
        }
        try {
            List<com.sun.jdi.LocalVariable> visible = frame.visibleVariables();
            Map<com.sun.jdi.LocalVariable, Value> found = frame.getValues(visible);
            for (com.sun.jdi.LocalVariable variable : visible) {
                names.add(variable.name());
                types.add(variable.signature());
                values.add(found.get(variable));
            }
        } catch (AbsentInformationException e) {
            List<Value> arguments = frame.getArgumentValues();
            List<String> argumentTypes = method.argumentTypeNames();
            for (int i = 0; i < arguments.size(); i++) {
                names.add("arg" + i);
                types.add(typeNameToSignature(argumentTypes.get(i)));
                values.add(arguments.get(i));
            }
        }
    }

    static String typeNameToSignature(String typeName) {
        int dims = 0;
        String name = typeName;
        while (name.endsWith("[]")) {
            dims++;
            name = name.substring(0, name.length() - 2);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            sb.append('[');
        }
        switch (name) {
            case "int": return sb.append('I').toString();
            case "long": return sb.append('J').toString();
            case "boolean": return sb.append('Z').toString();
            case "byte": return sb.append('B').toString();
            case "char": return sb.append('C').toString();
            case "short": return sb.append('S').toString();
            case "float": return sb.append('F').toString();
            case "double": return sb.append('D').toString();
            default: return sb.append('L').append(name.replace('.', '/')).append(';').toString();
        }
    }

    private static void setVariable(final Thread thread, final int depth, final String name, final Object value) {
        withSuspended(thread, new ThreadWork<Void>() {
            @Override
            public Void run(Events ev, ThreadReference tr, List<StackFrame> frames) throws Exception {
                int index = indexOfDepth(frames, depth);
                if (index < 0 || index >= frames.size()) {
                    throw jvmtiException("no frame at depth " + depth, null);
                }
                StackFrame frame = frames.get(index);
                com.sun.jdi.LocalVariable variable;
                try {
                    variable = frame.visibleVariableByName(name);
                } catch (AbsentInformationException e) {
                    throw jvmtiException("no local variable information for " + frame.location().method(), e);
                }
                if (variable == null) {
                    throw jvmtiException("no variable " + name + " in " + frame.location().method(), null);
                }
                frame.setValue(variable, ev.jdi().valueFor(variable.signature(), value));
                return null;
            }
        });
    }

    private static void listOwnedMonitors(final Thread thread, final int maxDepth, Object listener) throws Exception {
        List<Object[]> monitors = withSuspended(thread, new ThreadWork<List<Object[]>>() {
            @Override
            public List<Object[]> run(Events ev, ThreadReference tr, List<StackFrame> frames) throws Exception {
                if (!ev.jdi().vm().canGetMonitorFrameInfo()) {
                    throw capabilityException("the JVM cannot report owned monitors", null);
                }
                int base = indexOfDepth(frames, maxDepth);
                List<StackFrame> all = tr.frames();
                List<Value> objects = new ArrayList<Value>();
                List<Integer> depths = new ArrayList<Integer>();
                for (MonitorInfo info : tr.ownedMonitorsAndFrames()) {
                    int raw = info.stackDepth();
                    int d = raw < 0 || raw >= all.size() ? -1 : frames.indexOf(all.get(raw));
                    if (d >= base) {
                        objects.add(info.monitor());
                        depths.add(d - base);
                    }
                }
                Object[] real = ev.jdi().objectsOf(objects);
                List<Object[]> result = new ArrayList<Object[]>();
                for (int i = 0; i < real.length; i++) {
                    result.add(new Object[]{real[i], depths.get(i)});
                }
                return result;
            }
        });
        for (Object[] monitor : monitors) {
            call(listener, "monitor", monitor[0], monitor[1]);
        }
    }

    private static void listContendedMonitor(final Thread thread, Object listener) throws Exception {
        Object monitor = withSuspended(thread, new ThreadWork<Object>() {
            @Override
            public Object run(Events ev, ThreadReference tr, List<StackFrame> frames) throws Exception {
                ObjectReference contended = tr.currentContendedMonitor();
                return contended == null ? null : ev.jdi().objectOf(contended);
            }
        });
        if (monitor != null) {
            call(listener, "monitor", monitor, 0);
        }
    }

    private static void suspendThread(final Thread thread, Object listener) throws Exception {
        if (thread == Thread.currentThread() || isOwnThread(thread)) {
            throw jvmtiException("cannot suspend " + thread.getName(), null);
        }
        final Events ev = events();
        Object[] top = onWorker(new Callable<Object[]>() {
            @Override
            public Object[] call() throws Exception {
                ThreadReference tr = ev.jdi().thread(thread);
                tr.suspend();
                try {
                    List<StackFrame> frames = visibleFrames(tr.frames());
                    Member member = null;
                    long index = -1;
                    for (StackFrame frame : frames) {
                        member = ev.jdi().member(frame.location().method());
                        index = frame.location().codeIndex();
                        if (member != null) {
                            break;
                        }
                    }
                    if (member == null) {
                        throw jvmtiException("thread " + thread.getName() + " has no Java frame to stop at", null);
                    }
                    ev.holdSuspended(tr);
                    return new Object[]{member, index, frames.size()};
                } catch (RuntimeException e) {
                    tr.resume();
                    throw e;
                } catch (IncompatibleThreadStateException e) {
                    tr.resume();
                    throw jvmtiException("cannot read the frames of " + thread.getName(), e);
                }
            }
        });
        call(listener, "suspended", newBreakpointLocation((Member) top[0], (Long) top[1]),
                newThreadContext(thread, (Integer) top[2]));
    }

    private static void resumeThread(final Thread thread, final int operation) {
        final Events ev = events();
        onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                ev.resumeHeld(ev.jdi().thread(thread), operation);
                return null;
            }
        });
    }
}
