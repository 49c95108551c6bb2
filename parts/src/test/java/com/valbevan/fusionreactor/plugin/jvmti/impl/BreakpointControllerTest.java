package com.valbevan.fusionreactor.plugin.jvmti.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointRegistration;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.groovy.GroovyConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.trigger.LineTrigger;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The debugger's breakpoints on a line of this class, in a child JVM running the JVMTI stand-in:
 * the controller and interactive handler are wired and activated as the framework does once the
 * plugin is licensed; a thread that reaches the line pauses, its stack and variables are read
 * while it waits, and it goes on when resumed.
 */
public class BreakpointControllerTest {

    private static JvmtiChildJvm child;

    /** The line of compute that records itself; the breakpoints go on the line after it. */
    static volatile int line;

    static int compute(int input) {
        int doubled = input * 2;
        line = new Throwable().getStackTrace()[0].getLineNumber();
        return doubled + 1;
    }

    /** The line of this method's return; Deferred's breakpoint goes on its return, 7 below it. */
    static int deferredLine() {
        return new Throwable().getStackTrace()[0].getLineNumber() + 7;
    }

    /** Loaded by the child only after its breakpoint is set. */
    static final class Deferred {
        static int compute(int input) {
            int tripled = input * 3;
            return tripled + 1;
        }
    }

    @BeforeClass
    public static void runJobsInChildJvm() throws Exception {
        child = JvmtiChildJvm.run(BreakpointControllerTest.class, 120);
    }

    @Test
    public void lineBreakpointPausesShowsStackAndVariablesAndResumes() {
        String out = child.output();
        assertEquals(out, "true", child.get("active"));
        assertEquals(out, child.get("expectedLine"), child.get("bp.line"));
        assertEquals(out, "compute:" + child.get("expectedLine"), child.get("bp.top"));
        assertEquals(out, "input=20,doubled=40", child.get("bp.vars"));
        assertEquals(out, "41 0", child.get("bp.resumed"));
    }

    @Test
    public void conditionalBreakpointFiresOnlyWhenItsConditionHolds() {
        String out = child.output();
        assertEquals(out, "true 11", child.get("cond.low"));
        assertEquals(out, "paused input=20", child.get("cond.high"));
        assertEquals(out, "41", child.get("cond.high.result"));
    }

    @Test
    public void breakpointSetBeforeItsClassLoadsPausesShowsVariablesAndResumes() {
        String out = child.output();
        assertEquals(out, child.get("deferred.expectedLine"), child.get("deferred.line"));
        assertEquals(out, "input=7,tripled=21", child.get("deferred.vars"));
        assertEquals(out, "22 0", child.get("deferred.resumed"));
    }

    @Test
    public void listenerIsAskedOnlyWhenTheConditionIsTrue() throws Exception {
        final Object[] value = new Object[1];
        final int[] asked = new int[1];
        IBreakpointListener inner = new IBreakpointListener() {
            @Override
            public int breakpointHit(BreakpointEvent event) {
                asked[0]++;
                return IBreakpointListener.STOP;
            }
        };
        ConditionalBreakpoint conditional = new ConditionalBreakpoint(inner, "x") {
            @Override
            protected boolean conditionMet(BreakpointEvent event) {
                return objectToBoolean(value[0]);
            }
        };
        BreakpointEvent event = new BreakpointEvent(new ThreadContext(Thread.currentThread(), 1),
                new BreakpointLocation(BreakpointControllerTest.class.getDeclaredMethod("compute", int.class), 0L));
        for (Object truthy : new Object[] {Boolean.TRUE, 1, -3L, 2.5d, "false", new Object()}) {
            value[0] = truthy;
            assertEquals(String.valueOf(truthy), IBreakpointListener.STOP, conditional.breakpointHit(event));
        }
        for (Object falsy : new Object[] {null, Boolean.FALSE, 0, 0L, 0.5d}) {
            value[0] = falsy;
            assertEquals(String.valueOf(falsy), IBreakpointListener.NOOP, conditional.breakpointHit(event));
        }
        assertEquals(6, asked[0]);
    }

    @Test(timeout = 20000)
    public void stopAfterATimedPauseHasRunOutDoesNotWait() {
        ParkedThreadContext hit = new ParkedThreadContext(null);
        assertTrue(hit.parkWithTimeout(1));
        try {
            hit.stop();
            fail("stop is only for a thread still in its timed pause");
        } catch (IllegalStateException expected) {
        }
    }

    // ------------------------------------------------------------------ the child JVM

    public static void main(String[] args) throws Exception {
        compute(0);
        JvmtiChildJvm.report("expectedLine", line + 1);
        InteractiveHandler handler = new InteractiveHandler();
        handler.bindThreadFilter(new DefaultThreadFilter());
        BreakpointController controller = new BreakpointController();
        controller.bindInteractiveHandler(handler);
        controller.bindThreadFilter(new DefaultThreadFilter());
        controller.bindFrUIRequests(new FRUIPageTracker());
        controller.activate(null);
        try {
            JvmtiChildJvm.report("active", JvmtiApi.isInstalled() && JvmtiApi.isActive());
            String file = BreakpointControllerTest.class.getSimpleName() + ".java";
            JvmtiChildJvm.report("deferred.expectedLine", deferredLine());
            IBreakpointRegistration deferred = controller.setBreakpoint(new LineTrigger(file, deferredLine()),
                    new InteractiveBreakpoint(), true);
            Class.forName(BreakpointControllerTest.class.getName() + "$Deferred");
            int[] result = new int[1];
            Thread worker = start(-7, result);
            ParkedThreadContext hit = awaitPause(handler);
            JvmtiChildJvm.report("deferred.line", hit.getLocation().getLineNumber());
            JvmtiChildJvm.report("deferred.vars", variables(hit));
            hit.resume();
            worker.join(20000);
            JvmtiChildJvm.report("deferred.resumed", result[0] + " " + handler.getNumberOfPausedThreads());
            controller.removeBreakpoint(deferred);

            IBreakpointRegistration plain = controller.setBreakpoint(new LineTrigger(file, line + 1),
                    new InteractiveBreakpoint(), true);
            worker = start(20, result);
            hit = awaitPause(handler);
            JvmtiChildJvm.report("bp.line", hit.getLocation().getLineNumber());
            final List<String> stack = new ArrayList<String>();
            hit.listStack(new IStackTraceListener() {
                @Override
                public void frame(BreakpointLocation entry) {
                    StackTraceElement element = entry.toStackTraceElement();
                    stack.add(element.getMethodName() + ":" + element.getLineNumber());
                }
            });
            JvmtiChildJvm.report("bp.top", stack.isEmpty() ? "none" : stack.get(0));
            JvmtiChildJvm.report("bp.vars", variables(hit));
            hit.resume();
            worker.join(20000);
            JvmtiChildJvm.report("bp.resumed", result[0] + " " + handler.getNumberOfPausedThreads());
            controller.removeBreakpoint(plain);

            IBreakpointRegistration conditional = controller.setBreakpoint(new LineTrigger(file, line + 1),
                    new GroovyConditionalBreakpoint(new InteractiveBreakpoint(), "input > 10"), true);
            worker = start(5, result);
            worker.join(20000);
            JvmtiChildJvm.report("cond.low", !worker.isAlive() + " " + result[0]);
            worker = start(20, result);
            hit = awaitPause(handler);
            JvmtiChildJvm.report("cond.high", "paused " + variables(hit).split(",")[0]);
            hit.resume();
            worker.join(20000);
            JvmtiChildJvm.report("cond.high.result", result[0]);
            controller.removeBreakpoint(conditional);
        } finally {
            handler.resumeAll();
            controller.deactivate(null);
        }
        System.exit(0);
    }

    /** Runs compute(input) on a thread of its own, or Deferred.compute(-input) for a negative input. */
    private static Thread start(final int input, final int[] result) {
        result[0] = -1;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = input < 0 ? Deferred.compute(-input) : compute(input);
            }
        }, "breakpoint-worker");
        worker.setDaemon(true);
        worker.start();
        return worker;
    }

    private static ParkedThreadContext awaitPause(InteractiveHandler handler) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            for (ParkedThreadContext hit : handler.listAll()) {
                return hit;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no thread paused");
    }

    private static String variables(ParkedThreadContext hit) {
        final StringBuilder names = new StringBuilder();
        hit.listVariables(new ILocalVariableListener() {
            @Override
            public boolean variable(String name, Object value, String type) {
                names.append(names.length() == 0 ? "" : ",").append(name).append('=').append(value);
                return true;
            }
        });
        return names.toString();
    }
}
