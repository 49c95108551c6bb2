/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.WatchpointRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The JVMTI events of the library, made with JDI event requests: breakpoints, single steps,
 * exceptions (thrown, and caught through a one-shot breakpoint at the catch location), field
 * watches, class prepare and thread start/end. Events that JVMTI enables per thread are asked for
 * globally and dropped for threads not enabled, except exceptions, which are asked for per thread.
 * The hooks are called in the stopped thread (through JDI's method invocation), except threadEnd,
 * which is called after the thread has gone, and prepareClass for a class prepared by a thread that
 * runs a hook, which JDI cannot call into again: that call is made in the thread when its hook returns.
 * <p>
 * The debug connection runs on this JVM's own threads, so the library never stops them: they are
 * never enabled for events, class prepare events exclude the JDK's and the stand-in's classes, and
 * breakpoints and field watches cannot be set in the classes of java.base and jdk.jdi.
 */
final class Events {

    /**
     * Used while the library is not active: hook changes then wait for activation.
     */
    static final Events NONE = new Events();

    private static final String[] CLASS_PREPARE_EXCLUDES = {"java.*", "jdk.*", "sun.*", "com.sun.*", "frjvmti.*"};
    private static final String[] STEP_EXCLUDES = {"java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "frjvmti.*"};
    private static final List<String> UNDEBUGGABLE_MODULES = Arrays.asList("java.base", "jdk.jdi", "jdk.jdwp.agent");

    private static final String CATCH = "frjvmti.catch";
    private static final String FIELD_COMPLETE = "frjvmti.fieldComplete";
    private static final String RESUME_STEP = "frjvmti.resumeStep";
    private static final String STEP_FROM = "frjvmti.stepFrom";

    private final Jdi jdi;
    private final VirtualMachine vm;
    private final EventRequestManager erm;
    private Thread loop;

    private final Map<BreakpointKey, BreakpointRequest> breakpoints = new ConcurrentHashMap<BreakpointKey, BreakpointRequest>();
    private final Map<Field, WatchpointRequest> accessWatches = new ConcurrentHashMap<Field, WatchpointRequest>();
    private final Map<Field, WatchpointRequest> modificationWatches = new ConcurrentHashMap<Field, WatchpointRequest>();
    private final Map<ThreadReference, ExceptionRequest> exceptionRequests = new ConcurrentHashMap<ThreadReference, ExceptionRequest>();
    private final Map<ThreadReference, BreakpointRequest> catchRequests = new ConcurrentHashMap<ThreadReference, BreakpointRequest>();
    private final Map<ThreadReference, StepRequest> steps = new ConcurrentHashMap<ThreadReference, StepRequest>();
    private final Map<StepRequest, ScheduledFuture<?>> stepDeadlines = new ConcurrentHashMap<StepRequest, ScheduledFuture<?>>();
    private volatile ClassPrepareRequest classPrepare;
    private volatile ThreadStartRequest threadStart;
    private volatile ThreadDeathRequest threadDeath;

    /**
     * The threads each per-thread event (a JVMTI event number) is enabled for.
     */
    private final Map<Integer, Set<ThreadReference>> enabled = new HashMap<Integer, Set<ThreadReference>>();
    /**
     * Threads running a hook: their events are not reported again meanwhile.
     */
    private final Set<ThreadReference> inHook = Collections.newSetFromMap(new ConcurrentHashMap<ThreadReference, Boolean>());
    /**
     * Threads the library keeps suspended (suspendThread, or a hook that answered STOP) until
     * resumeThread.
     */
    private final Set<ThreadReference> held = Collections.newSetFromMap(new ConcurrentHashMap<ThreadReference, Boolean>());

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return FrJvmti.newOwnThread(r, "frjvmti-timer");
        }
    });

    private Events() {
        this.jdi = null;
        this.vm = null;
        this.erm = null;
    }

    Events(Jdi jdi) {
        this.jdi = jdi;
        this.vm = jdi.vm();
        this.erm = vm.eventRequestManager();
        for (int event : new int[]{FrJvmti.EVENT_EXCEPTION, FrJvmti.EVENT_EXCEPTION_CATCH, FrJvmti.EVENT_BREAKPOINT,
                FrJvmti.EVENT_FIELD_ACCESS, FrJvmti.EVENT_FIELD_MODIFICATION}) {
            enabled.put(event, Collections.newSetFromMap(new ConcurrentHashMap<ThreadReference, Boolean>()));
        }
        // one round trip for all types, after which JDI answers class lookups from its cache
        vm.allClasses();
        loop = FrJvmti.newOwnThread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, "frjvmti-events");
        loop.start();
    }

    Jdi jdi() {
        return jdi;
    }

    // ------------------------------------------------------------------ activation

    void activate() {
        if (jdi == null) {
            return;
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                if (threadDeath == null) {
                    threadDeath = erm.createThreadDeathRequest();
                    threadDeath.setSuspendPolicy(EventRequest.SUSPEND_NONE);
                    threadDeath.enable();
                }
                return null;
            }
        });
        classPrepareHookChanged();
        threadHookChanged();
        exceptionHookChanged();
    }

    /**
     * Removes every request of the library and lets the threads it holds go.
     */
    void deactivate() {
        if (jdi == null) {
            return;
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                deleteAll(breakpoints.values());
                breakpoints.clear();
                deleteAll(accessWatches.values());
                accessWatches.clear();
                deleteAll(modificationWatches.values());
                modificationWatches.clear();
                deleteAll(exceptionRequests.values());
                exceptionRequests.clear();
                deleteAll(catchRequests.values());
                catchRequests.clear();
                for (StepRequest step : steps.values()) {
                    cancelDeadline(step);
                }
                deleteAll(steps.values());
                steps.clear();
                if (classPrepare != null) {
                    delete(classPrepare);
                    classPrepare = null;
                }
                if (threadStart != null) {
                    delete(threadStart);
                    threadStart = null;
                }
                for (Set<ThreadReference> threads : enabled.values()) {
                    threads.clear();
                }
                for (ThreadReference thread : new ArrayList<ThreadReference>(held)) {
                    held.remove(thread);
                    try {
                        thread.resume();
                    } catch (RuntimeException e) {
                        // gone
                    }
                }
                return null;
            }
        });
    }

    private void deleteAll(java.util.Collection<? extends EventRequest> requests) {
        for (EventRequest request : new ArrayList<EventRequest>(requests)) {
            delete(request);
        }
    }

    private void delete(EventRequest request) {
        try {
            erm.deleteEventRequest(request);
        } catch (RuntimeException e) {
            // already gone
        }
    }

    // ------------------------------------------------------------------ hooks

    void classPrepareHookChanged() {
        if (jdi == null) {
            return;
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                if (FrJvmti.classPrepareHook != null && classPrepare == null) {
                    ClassPrepareRequest request = erm.createClassPrepareRequest();
                    for (String exclude : CLASS_PREPARE_EXCLUDES) {
                        request.addClassExclusionFilter(exclude);
                    }
                    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    request.enable();
                    classPrepare = request;
                } else if (FrJvmti.classPrepareHook == null && classPrepare != null) {
                    delete(classPrepare);
                    classPrepare = null;
                }
                return null;
            }
        });
    }

    void threadHookChanged() {
        if (jdi == null) {
            return;
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                if (FrJvmti.threadHook != null && threadStart == null) {
                    ThreadStartRequest request = erm.createThreadStartRequest();
                    request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                    request.enable();
                    threadStart = request;
                } else if (FrJvmti.threadHook == null && threadStart != null) {
                    delete(threadStart);
                    threadStart = null;
                }
                return null;
            }
        });
    }

    void exceptionHookChanged() {
        if (jdi == null) {
            return;
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                Set<ThreadReference> threads = new java.util.HashSet<ThreadReference>(exceptionRequests.keySet());
                threads.addAll(enabled.get(FrJvmti.EVENT_EXCEPTION));
                threads.addAll(enabled.get(FrJvmti.EVENT_EXCEPTION_CATCH));
                for (ThreadReference thread : threads) {
                    updateExceptionRequest(thread);
                }
                return null;
            }
        });
    }

    /**
     * Called on the stand-in's threads.
     */
    void setEventEnabled(ThreadReference thread, int event, boolean on) {
        Set<ThreadReference> threads = enabled.get(event);
        if (threads == null) {
            return;
        }
        if (on) {
            threads.add(thread);
        } else {
            threads.remove(thread);
        }
        if (event == FrJvmti.EVENT_EXCEPTION || event == FrJvmti.EVENT_EXCEPTION_CATCH) {
            updateExceptionRequest(thread);
        }
    }

    private void updateExceptionRequest(ThreadReference thread) {
        boolean needed = FrJvmti.exceptionHook != null && FrJvmti.active && FrJvmti.isExceptionsEnabled()
                && (enabled.get(FrJvmti.EVENT_EXCEPTION).contains(thread)
                || enabled.get(FrJvmti.EVENT_EXCEPTION_CATCH).contains(thread));
        ExceptionRequest request = exceptionRequests.get(thread);
        if (needed && request == null) {
            request = erm.createExceptionRequest(null, true, true);
            request.addThreadFilter(thread);
            request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
            request.enable();
            exceptionRequests.put(thread, request);
        } else if (!needed && request != null) {
            exceptionRequests.remove(thread);
            delete(request);
        }
    }

    // ------------------------------------------------------------------ breakpoints and watches

    /**
     * Refuses the classes the debug connection runs: stopping one of its threads there would stop
     * the debugger.
     */
    private static void checkDebuggable(Class<?> clazz) {
        String module = clazz.getModule().getName();
        if ((module != null && UNDEBUGGABLE_MODULES.contains(module)) || clazz.getName().startsWith("frjvmti.")) {
            throw FrJvmti.jvmtiException("cannot stop in " + clazz.getName()
                    + ": the debugger's own connection runs the classes of " + (module != null ? module : "frjvmti"), null);
        }
    }

    void setBreakpoint(final Member member, final long index) {
        checkDebuggable(member.getDeclaringClass());
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                com.sun.jdi.Method method = jdi.method(member);
                if (method == null) {
                    throw FrJvmti.jvmtiException("no such method " + member, null);
                }
                Location location = method.locationOfCodeIndex(index);
                if (location == null) {
                    throw FrJvmti.jvmtiException("no bytecode at " + index + " in " + member, null);
                }
                BreakpointKey key = new BreakpointKey(member, index);
                BreakpointRequest old = breakpoints.remove(key);
                if (old != null) {
                    delete(old);
                }
                BreakpointRequest request = erm.createBreakpointRequest(location);
                request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                request.enable();
                breakpoints.put(key, request);
                return null;
            }
        });
    }

    void clearBreakpoint(final Member member, final long index) {
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                BreakpointRequest request = breakpoints.remove(new BreakpointKey(member, index));
                if (request != null) {
                    delete(request);
                }
                return null;
            }
        });
    }

    void setFieldWatch(final Field field, final boolean modification, final boolean on) {
        if (on) {
            checkDebuggable(field.getDeclaringClass());
        }
        FrJvmti.onWorker(new Callable<Void>() {
            @Override
            public Void call() {
                Map<Field, WatchpointRequest> watches = modification ? modificationWatches : accessWatches;
                WatchpointRequest old = watches.remove(field);
                if (old != null) {
                    delete(old);
                }
                if (!on) {
                    return null;
                }
                if (modification ? !vm.canWatchFieldModification() : !vm.canWatchFieldAccess()) {
                    throw FrJvmti.capabilityException("the JVM cannot watch fields", null);
                }
                ReferenceType type = jdi.type(field.getDeclaringClass());
                com.sun.jdi.Field jdiField = type.fieldByName(field.getName());
                if (jdiField == null) {
                    throw FrJvmti.jvmtiException("no field " + field, null);
                }
                WatchpointRequest request = modification ? erm.createModificationWatchpointRequest(jdiField)
                        : erm.createAccessWatchpointRequest(jdiField);
                request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
                request.enable();
                watches.put(field, request);
                return null;
            }
        });
    }

    // ------------------------------------------------------------------ held threads and steps

    void holdSuspended(ThreadReference thread) {
        held.add(thread);
    }

    /**
     * Resumes a thread the library holds, stepping it first for operations 3 to 5.
     */
    void resumeHeld(ThreadReference thread, int operation) {
        if (!held.remove(thread)) {
            throw FrJvmti.jvmtiException("thread " + FrJvmti.safeName(thread) + " is not suspended by the debugger", null);
        }
        if (operation == FrJvmti.STEP_IN || operation == FrJvmti.STEP_OUT || operation == FrJvmti.STEP_OVER) {
            createStep(thread, operation, false);
        }
        thread.resume();
    }

    void enterHook(ThreadReference thread) {
        inHook.add(thread);
    }

    void leaveHook(ThreadReference thread) {
        inHook.remove(thread);
    }

    private void createStep(final ThreadReference thread, int operation, boolean fieldComplete) {
        StepRequest old = steps.remove(thread);
        Object resumeStep = null;
        Object stepFrom = null;
        if (old != null) {
            cancelDeadline(old);
            delete(old);
            // a line step under way when a field write is to be completed goes on afterwards
            if (fieldComplete && !Boolean.TRUE.equals(old.getProperty(FIELD_COMPLETE))) {
                resumeStep = old.getProperty(RESUME_STEP);
                stepFrom = old.getProperty(STEP_FROM);
            }
        } else if (!fieldComplete) {
            try {
                stepFrom = thread.frame(0).location();
            } catch (Exception e) {
                // no frame: the step starts from nowhere in particular
            }
        }
        int depth = operation == FrJvmti.STEP_IN ? StepRequest.STEP_INTO
                : operation == FrJvmti.STEP_OUT ? StepRequest.STEP_OUT : StepRequest.STEP_OVER;
        final StepRequest step = erm.createStepRequest(thread, fieldComplete ? StepRequest.STEP_MIN : StepRequest.STEP_LINE,
                fieldComplete ? StepRequest.STEP_OVER : depth);
        if (!fieldComplete) {
            for (String exclude : STEP_EXCLUDES) {
                step.addClassExclusionFilter(exclude);
            }
        }
        step.addCountFilter(1);
        step.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        step.putProperty(FIELD_COMPLETE, fieldComplete);
        step.putProperty(RESUME_STEP, fieldComplete ? resumeStep : Integer.valueOf(operation));
        step.putProperty(STEP_FROM, stepFrom);
        step.enable();
        steps.put(thread, step);
        int seconds = FrJvmti.maxStepDuration;
        if (seconds > 0 && !fieldComplete) {
            stepDeadlines.put(step, timer.schedule(new Runnable() {
                @Override
                public void run() {
                    stepTimedOut(thread, step);
                }
            }, seconds, TimeUnit.SECONDS));
        }
    }

    private void cancelDeadline(StepRequest step) {
        ScheduledFuture<?> deadline = stepDeadlines.remove(step);
        if (deadline != null) {
            deadline.cancel(false);
        }
    }

    /**
     * A step that has not reached its next line in time is given up: the thread runs on and the
     * stepping aborted hook is told.
     */
    private void stepTimedOut(ThreadReference thread, StepRequest step) {
        stepDeadlines.remove(step);
        if (!steps.remove(thread, step)) {
            return;
        }
        delete(step);
        Object hook = FrJvmti.steppingAbortedHook;
        if (hook != null) {
            try {
                FrJvmti.call(hook, "steppingAborted", jdi.thread(thread));
            } catch (Exception e) {
                FrJvmti.log("stepping aborted hook failed: " + e);
            }
        }
    }

    /**
     * The step has arrived: its request goes. Returns whether it was the step that completes a
     * field modification.
     */
    private boolean finishStep(ThreadReference thread, StepRequest step) {
        steps.remove(thread, step);
        cancelDeadline(step);
        delete(step);
        return Boolean.TRUE.equals(step.getProperty(FIELD_COMPLETE));
    }

    private static boolean onOtherLine(Location from, Location now) {
        return !from.method().equals(now.method()) || from.lineNumber() != now.lineNumber();
    }

    /**
     * The line step that was under way when a field write was completed, or 0.
     */
    private static int interruptedStep(StepRequest step) {
        Object operation = step.getProperty(RESUME_STEP);
        return Boolean.TRUE.equals(step.getProperty(FIELD_COMPLETE)) && operation instanceof Integer ? (Integer) operation : 0;
    }

    // ------------------------------------------------------------------ the event loop

    private void runLoop() {
        EventQueue queue = vm.eventQueue();
        while (true) {
            EventSet set;
            try {
                set = queue.remove();
            } catch (InterruptedException e) {
                continue;
            } catch (VMDisconnectedException e) {
                FrJvmti.log("debug connection closed");
                return;
            }
            try {
                route(set);
            } catch (VMDisconnectedException e) {
                FrJvmti.log("debug connection closed");
                return;
            } catch (Throwable t) {
                FrJvmti.log("event handling failed: " + t);
                resumeQuietly(set);
            }
        }
    }

    private static void resumeQuietly(EventSet set) {
        try {
            set.resume();
        } catch (RuntimeException e) {
            // gone
        }
    }

    /**
     * Decides on the event loop whether a set is for the library at all; the work is done on the
     * stand-in's workers.
     */
    private void route(final EventSet set) {
        Event first = set.eventIterator().next();
        if (first instanceof VMDisconnectEvent || first instanceof VMDeathEvent) {
            return;
        }
        if (first instanceof ThreadDeathEvent) {
            final ThreadReference thread = ((ThreadDeathEvent) first).thread();
            FrJvmti.workers.execute(new Runnable() {
                @Override
                public void run() {
                    threadDied(thread);
                }
            });
            set.resume();
            return;
        }
        final ThreadReference thread;
        if (first instanceof ThreadStartEvent) {
            thread = ((ThreadStartEvent) first).thread();
        } else if (first instanceof ClassPrepareEvent) {
            thread = ((ClassPrepareEvent) first).thread();
        } else if (first instanceof LocatableEvent) {
            thread = ((LocatableEvent) first).thread();
        } else {
            set.resume();
            return;
        }
        if (first instanceof ThreadStartEvent || first instanceof ClassPrepareEvent) {
            // the stand-in's and JDI's own threads start and load classes too
            if (FrJvmti.isOwnThreadName(FrJvmti.safeName(thread))) {
                set.resume();
                return;
            }
        } else if (inHook.contains(thread) || !wanted(set, thread)) {
            for (Event event : set) {
                if (event instanceof StepEvent) {
                    finishStep(thread, (StepRequest) event.request());
                }
            }
            set.resume();
            return;
        }
        FrJvmti.workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    process(set, thread);
                } catch (VMDisconnectedException e) {
                    // closed
                } catch (Throwable t) {
                    FrJvmti.log("event handling failed: " + t);
                    resumeQuietly(set);
                }
            }
        });
    }

    private boolean wanted(EventSet set, ThreadReference thread) {
        for (Event event : set) {
            if (event instanceof StepEvent) {
                return true;
            }
            if (event instanceof BreakpointEvent) {
                if (event.request().getProperty(CATCH) != null
                        || enabled.get(FrJvmti.EVENT_BREAKPOINT).contains(thread)) {
                    return true;
                }
            } else if (event instanceof ExceptionEvent) {
                if (enabled.get(FrJvmti.EVENT_EXCEPTION).contains(thread)
                        || enabled.get(FrJvmti.EVENT_EXCEPTION_CATCH).contains(thread)) {
                    return true;
                }
            } else if (event instanceof ModificationWatchpointEvent) {
                if (enabled.get(FrJvmti.EVENT_FIELD_MODIFICATION).contains(thread)) {
                    return true;
                }
            } else if (event instanceof WatchpointEvent) {
                if (enabled.get(FrJvmti.EVENT_FIELD_ACCESS).contains(thread)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles one event set of a stopped thread on a worker: calls the hook in the thread and does
     * what its answer asks.
     */
    private void process(EventSet set, ThreadReference thread) throws Exception {
        StepEvent step = null;
        BreakpointEvent breakpoint = null;
        BreakpointEvent caught = null;
        ExceptionEvent exception = null;
        WatchpointEvent watch = null;
        for (Event event : set) {
            if (event instanceof ThreadStartEvent) {
                threadStarted(thread);
                set.resume();
                return;
            }
            if (event instanceof ClassPrepareEvent) {
                classPrepared(thread, ((ClassPrepareEvent) event).referenceType());
                set.resume();
                return;
            }
            if (event instanceof StepEvent) {
                step = (StepEvent) event;
            } else if (event instanceof BreakpointEvent) {
                if (event.request().getProperty(CATCH) != null) {
                    caught = (BreakpointEvent) event;
                } else {
                    breakpoint = (BreakpointEvent) event;
                }
            } else if (event instanceof ExceptionEvent) {
                exception = (ExceptionEvent) event;
            } else if (event instanceof WatchpointEvent) {
                watch = (WatchpointEvent) event;
            }
        }
        boolean fieldComplete = step != null && finishStep(thread, (StepRequest) step.request());
        int interruptedStep = fieldComplete ? interruptedStep((StepRequest) step.request()) : 0;
        if (caught != null) {
            catchRequests.remove(thread, caught.request());
            delete(caught.request());
        }

        LocatableEvent located = caught != null ? caught : exception != null ? exception : watch != null ? watch
                : breakpoint != null ? breakpoint : step;
        if (located == null) {
            set.resume();
            return;
        }
        Location location = located.location();
        Member member = jdi.member(location.method());
        if (member == null) {
            set.resume();
            return;
        }
        final Thread javaThread = jdi.thread(thread);
        final Object where = FrJvmti.newBreakpointLocation(member, location.codeIndex());
        final Object context = FrJvmti.newThreadContext(javaThread, FrJvmti.visibleFrames(thread.frames()).size());
        int answer = FrJvmti.NOOP;

        if (caught != null) {
            final Object hook = FrJvmti.exceptionHook;
            final Object thrown = jdi.objectOf((ObjectReference) caught.request().getProperty(CATCH));
            if (hook != null) {
                answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return (Integer) FrJvmti.call(hook, "exceptionCatch", where, context, thrown);
                    }
                });
            }
        } else if (exception != null) {
            final Object hook = FrJvmti.exceptionHook;
            Location catchLocation = exception.catchLocation();
            Member catchMember = catchLocation == null ? null : jdi.member(catchLocation.method());
            final Object catchWhere = catchMember == null ? null
                    : FrJvmti.newBreakpointLocation(catchMember, catchLocation.codeIndex());
            final Object thrown = jdi.objectOf(exception.exception());
            if (hook != null && enabled.get(FrJvmti.EVENT_EXCEPTION).contains(thread)) {
                answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return (Integer) FrJvmti.call(hook, "exceptionThrown", where, context, thrown, catchWhere);
                    }
                });
            }
            if (hook != null && catchLocation != null && enabled.get(FrJvmti.EVENT_EXCEPTION_CATCH).contains(thread)) {
                armCatch(thread, catchLocation, exception.exception());
            }
        } else if (watch != null) {
            final Object hook = FrJvmti.fieldHook;
            if (hook != null) {
                final Class<?> owner = jdi.clazz(watch.field().declaringType());
                final Field field = owner.getDeclaredField(watch.field().name());
                List<Value> values = new ArrayList<Value>();
                values.add(watch.object());
                if (watch instanceof ModificationWatchpointEvent) {
                    values.add(((ModificationWatchpointEvent) watch).valueToBe());
                }
                final Object[] objects = jdi.objectsOf(values);
                if (watch instanceof ModificationWatchpointEvent) {
                    answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return (Integer) FrJvmti.call(hook, "fieldModified", where, context, owner, objects[0], field,
                                    objects[1]);
                        }
                    });
                } else {
                    answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return (Integer) FrJvmti.call(hook, "fieldAccess", where, context, owner, objects[0], field);
                        }
                    });
                }
            }
        } else if (fieldComplete && breakpoint == null) {
            final Object hook = FrJvmti.fieldHook;
            if (hook != null) {
                answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return (Integer) FrJvmti.call(hook, "fieldModifiedComplete", where, context);
                    }
                });
            }
            int action = answer & ~0x80;
            if (interruptedStep != 0 && action != FrJvmti.STEP_IN && action != FrJvmti.STEP_OUT
                    && action != FrJvmti.STEP_OVER && action != FrJvmti.STOP && action != FrJvmti.STOP_WITH_TIMEOUT) {
                Object from = ((StepRequest) step.request()).getProperty(STEP_FROM);
                if (from instanceof Location && onOtherLine((Location) from, location)) {
                    // the write ended the line the step was leaving: the step stops here
                    final Object breakpointHook = FrJvmti.breakpointHook;
                    answer = breakpointHook == null ? FrJvmti.CONTINUE : FrJvmti.runInThread(this, thread,
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    return (Integer) FrJvmti.call(breakpointHook, "breakpointHit", where, context);
                                }
                            });
                } else {
                    answer = interruptedStep;
                }
            }
        } else {
            final Object hook = FrJvmti.breakpointHook;
            if (hook != null) {
                answer = FrJvmti.runInThread(this, thread, new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return (Integer) FrJvmti.call(hook, "breakpointHit", where, context);
                    }
                });
            }
        }
        apply(set, thread, answer);
    }

    /**
     * Does what a hook answered: step, complete a field modification, keep the thread suspended,
     * or let it go.
     */
    private void apply(EventSet set, ThreadReference thread, int answer) {
        int action = FrJvmti.active ? answer & ~0x80 : FrJvmti.CONTINUE;
        switch (action) {
            case FrJvmti.STEP_IN:
            case FrJvmti.STEP_OUT:
            case FrJvmti.STEP_OVER:
                createStep(thread, action, false);
                set.resume();
                break;
            case FrJvmti.FIELD_MODIFICATION_COMPLETE:
                createStep(thread, action, true);
                set.resume();
                break;
            case FrJvmti.STOP:
            case FrJvmti.STOP_WITH_TIMEOUT:
                // stays suspended by the event until resumeThread
                held.add(thread);
                break;
            default:
                set.resume();
        }
    }

    /**
     * The exception will be caught at this location: stop there once, in this thread, to report
     * the catch.
     */
    private void armCatch(ThreadReference thread, Location catchLocation, ObjectReference exception) {
        BreakpointRequest old = catchRequests.remove(thread);
        if (old != null) {
            delete(old);
        }
        BreakpointRequest request = erm.createBreakpointRequest(catchLocation);
        request.addThreadFilter(thread);
        request.addCountFilter(1);
        request.putProperty(CATCH, exception);
        request.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        request.enable();
        catchRequests.put(thread, request);
    }

    private void threadStarted(ThreadReference thread) {
        final Object hook = FrJvmti.threadHook;
        final Thread javaThread = jdi.thread(thread);
        if (hook == null || FrJvmti.isOwnThread(javaThread)) {
            return;
        }
        FrJvmti.runInThread(this, thread, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                FrJvmti.call(hook, "threadStart", javaThread);
                return FrJvmti.CONTINUE;
            }
        });
    }

    private void classPrepared(ThreadReference thread, ReferenceType type) throws Exception {
        final Object hook = FrJvmti.classPrepareHook;
        if (hook == null) {
            return;
        }
        final Class<?> clazz = jdi.clazz(type);
        final Thread javaThread = jdi.thread(thread);
        if (inHook.contains(thread)) {
            FrJvmti.prepareAfterHook(javaThread, clazz);
            return;
        }
        FrJvmti.runInThread(this, thread, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                FrJvmti.call(hook, "prepareClass", javaThread, clazz);
                return FrJvmti.CONTINUE;
            }
        });
    }

    private void threadDied(ThreadReference thread) {
        for (Set<ThreadReference> threads : enabled.values()) {
            threads.remove(thread);
        }
        ExceptionRequest exceptionRequest = exceptionRequests.remove(thread);
        if (exceptionRequest != null) {
            delete(exceptionRequest);
        }
        BreakpointRequest catchRequest = catchRequests.remove(thread);
        if (catchRequest != null) {
            delete(catchRequest);
        }
        StepRequest step = steps.remove(thread);
        if (step != null) {
            cancelDeadline(step);
            delete(step);
        }
        held.remove(thread);
        inHook.remove(thread);
        Object hook = FrJvmti.threadHook;
        if (hook != null) {
            try {
                FrJvmti.call(hook, "threadEnd", jdi.thread(thread));
            } catch (Exception e) {
                FrJvmti.log("thread end hook failed: " + e);
            }
        }
        jdi.forget(thread);
    }

    /**
     * A breakpoint is known by its member and bytecode index, as BreakpointLocation is.
     */
    private static final class BreakpointKey {
        private final Member member;
        private final long index;

        BreakpointKey(Member member, long index) {
            this.member = member;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BreakpointKey && ((BreakpointKey) o).index == index && ((BreakpointKey) o).member.equals(member);
        }

        @Override
        public int hashCode() {
            return member.hashCode() * 31 + (int) (index ^ (index >>> 32));
        }
    }
}
