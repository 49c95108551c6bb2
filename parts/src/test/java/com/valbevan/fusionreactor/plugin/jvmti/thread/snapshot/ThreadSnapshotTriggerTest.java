package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointController;
import com.valbevan.fusionreactor.plugin.jvmti.impl.DefaultThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.impl.FRUIPageTracker;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSVariable;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.util.TreeMap;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Thread snapshots taken by their exception trigger, in a child JVM running the JVMTI stand-in: a
 * request that fails marks its exception's stack, and when the same exception is thrown again in a
 * later request the snapshot handler (bound to the breakpoint controller's exception hook, as the
 * framework binds them once the plugin is licensed) writes the throwing thread's stack and
 * variables, which the reader gives back.
 */
public class ThreadSnapshotTriggerTest {

    static volatile int line;

    @Test
    public void repeatedExceptionWritesSnapshotThatReadsBack() throws Exception {
        JvmtiChildJvm child = JvmtiChildJvm.run(ThreadSnapshotTriggerTest.class, 120);
        String out = child.output();
        assertEquals(out, "none written true", child.get("first"));
        assertEquals(out, "{class=java.lang.IllegalStateException, message=out of stock: widget, type=exception}",
                child.get("source"));
        assertEquals(out, "placeOrder:" + child.get("line") + " request", child.get("stack"));
        assertEquals(out, "{item=widget, orderId=2, quantity=6}", child.get("variables"));
        assertEquals(out, "same file, not rewritten", child.get("third"));
    }

    @Test
    public void snapshotBudgetsPerTransactionAndMinute() {
        // the per-transaction budget is kept on the master, so its children share it
        BaseTransaction master = new BaseTransaction("WebRequest", false, true);
        assertTrue(ThreadSnapshotHandler.allowedOnTransaction(master, 2));
        assertTrue(ThreadSnapshotHandler.allowedOnTransaction(master, 2));
        assertFalse(ThreadSnapshotHandler.allowedOnTransaction(master, 2));
        assertFalse(ThreadSnapshotHandler.allowedOnTransaction(new BaseTransaction("JDBC", false, true), 0));

        ThreadSnapshotRateLimiter limiter = new ThreadSnapshotRateLimiter(2, 60000L);
        assertTrue(limiter.allows());
        limiter.reject(); // the first slot of a window is never given back
        assertTrue(limiter.allows());
        assertFalse(limiter.allows());
        assertFalse(new ThreadSnapshotRateLimiter(0, 60000L).allows());

        // ColdFusion stacks start at the first page frame; plain Java stacks stay whole
        StackTraceElement java = new StackTraceElement("a.B", "run", "B.java", 3);
        StackTraceElement page = new StackTraceElement("cfindex2ecfm1", "runPage", "/app/index.cfm", 7);
        StackTraceElement[] cf = {java, page, java};
        assertArrayEquals(new StackTraceElement[] {page, java}, ThreadSnapshotHandler.filterNoneCF(cf));
        StackTraceElement[] plain = {java, java};
        assertSame(plain, ThreadSnapshotHandler.filterNoneCF(plain));
    }

    // ------------------------------------------------------------------ the child JVM

    public static void main(String[] args) throws Exception {
        final File dir = new File(args[0], "snapshots");
        IThreadSnapshotConfig tsConfig = PageHarness.proxy(IThreadSnapshotConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                return "isEnabled".equals(name) ? (Object) true : "getDir".equals(name) ? dir
                        : "getMaxPerTxn".equals(name) ? (Object) 2 : "getMaxPerMinute".equals(name) ? (Object) 10
                        : "getSnapshotLimitQuantity".equals(name) ? (Object) 10
                        : "getSnapshotLimitSize".equals(name) ? (Object) (-1) : null;
            }
        });
        Transit transit = new Transit();
        AgentImplementationHook.setTransit(transit);

        ThreadSnapshotHandler snapshots = new ThreadSnapshotHandler();
        snapshots.bindTransit(transit);
        snapshots.bindTsConfig(tsConfig);
        snapshots.bindConfig(PageHarness.proxy(IConfiguration.class, new PageHarness.Handler()));
        snapshots.activate(componentContext());
        transit.addClosedListener(snapshots);

        BreakpointController controller = new BreakpointController();
        InteractiveHandler handler = new InteractiveHandler();
        controller.bindInteractiveHandler(handler);
        controller.bindThreadFilter(new DefaultThreadFilter());
        controller.bindFrUIRequests(new FRUIPageTracker());
        controller.bindThreadSnapshotConfig(tsConfig);
        controller.bindExceptionThreadHandler(snapshots);
        controller.activate(null);
        try {
            File[] written = new File[3];
            for (int order = 1; order <= 3; order++) {
                written[order - 1] = request(order);
                if (order == 2) {
                    written[1].setLastModified(1000L);
                }
            }
            String[] files = dir.list();
            JvmtiChildJvm.report("first", (written[0] == null ? "none written " : written[0] + " ")
                    + (files != null && files.length == 1));
            JvmtiChildJvm.report("line", line);
            ThreadSnapshotFile snapshot = new ThreadSnapshotFile(written[1]);
            JvmtiChildJvm.report("source", new TreeMap<Object, Object>(snapshot.getSource()));
            StackTraceElement[] stack = snapshot.getStackTrace();
            JvmtiChildJvm.report("stack", stack[0].getMethodName() + ":" + stack[0].getLineNumber() + " "
                    + stack[1].getMethodName());
            TreeMap<String, String> variables = new TreeMap<String, String>();
            for (TSVariable variable : snapshot.getVariables(0)) {
                variables.put(variable.name, variable.value);
            }
            JvmtiChildJvm.report("variables", variables);
            JvmtiChildJvm.report("third", written[2].equals(written[1]) && written[2].lastModified() > 1000L
                    && snapshot.getVariables(0).size() == variables.size() ? "same file, not rewritten" : "other");
        } finally {
            controller.deactivate(null);
        }
        System.exit(0);
    }

    /** One request that fails; answers the snapshot file it was given, or null. */
    private static File request(int orderId) {
        BaseTransaction txn = new TrackedTransaction("WebRequest", true, true);
        try {
            placeOrder(orderId);
        } catch (IllegalStateException e) {
            txn.setTrappedThrowable(e);
        } finally {
            txn.close();
        }
        ThreadSnapshotContext context = (ThreadSnapshotContext) txn.getContext(
                ThreadSnapshotContext.THREAD_SNAPSHOT_CONTEXT);
        return context == null ? null : context.getFile();
    }

    private static void placeOrder(int orderId) {
        String item = "widget";
        int quantity = orderId * 3;
        line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        throw new IllegalStateException("out of stock: " + item + (quantity < 0 ? "" : ""));
    }

    private static ComponentContext componentContext() {
        final BundleContext bundle = PageHarness.proxy(BundleContext.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                return "registerService".equals(name)
                        ? PageHarness.proxy(ServiceRegistration.class, new PageHarness.Handler()) : null;
            }
        });
        return PageHarness.proxy(ComponentContext.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] a) {
                return "getBundleContext".equals(name) ? bundle : null;
            }
        });
    }
}
