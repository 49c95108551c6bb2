package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.jvmti.GCPathEntry;
import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.jvmti.impl.BreakpointController;
import com.valbevan.fusionreactor.plugin.jvmti.impl.DefaultThreadFilter;
import com.valbevan.fusionreactor.plugin.jvmti.impl.FRUIPageTracker;
import com.valbevan.fusionreactor.plugin.jvmti.impl.InteractiveHandler;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The GC roots page in a child JVM running the JVMTI stand-in: it lists what holds the instances
 * of a class of this test, here a static field and a thread local.
 */
public class HeapGcRootsPageTest {

    /** The class whose roots are listed. */
    static final class Cargo {
        final byte[] load = new byte[64];
    }

    static Cargo held;

    @Test
    public void rootsShowTheStaticFieldAndTheThreadLocal() throws Exception {
        JvmtiChildJvm child = JvmtiChildJvm.run(HeapGcRootsPageTest.class, 120);
        String out = child.output();
        assertTrue(out, child.get("page") != null);
        Map page = (Map) SerializeJson.deSerializeJson(child.get("page"));
        Map tree = (Map) ((List) page.get("sections")).get(1);
        Map root = (Map) ((List) ((Map) tree.get("data")).get("roots")).get(0);
        assertEquals(Cargo.class.getName() + " 2", name(root) + " " + cell(root, 1));
        // the static field, and the thread's thread-local map down to the thread
        List<String> held = new ArrayList<String>();
        for (Object path : (List) root.get("children")) {
            StringBuilder chain = new StringBuilder(name((Map) path));
            for (Map node = (Map) path; chain.indexOf("java.lang.Thread.") < 0 && !((List) node.get("children")).isEmpty(); ) {
                node = (Map) ((List) node.get("children")).get(0);
                chain.append(" < ").append(name(node));
            }
            held.add(chain.toString());
        }
        assertTrue(out, held.contains(HeapGcRootsPageTest.class.getName() + ".held"));
        assertTrue(held.toString(), held.contains("java.lang.ThreadLocal$ThreadLocalMap$Entry.value"
                + " < java.lang.ThreadLocal$ThreadLocalMap$Entry[] < java.lang.ThreadLocal$ThreadLocalMap.table"
                + " < java.lang.Thread.threadLocals"));
    }

    @Test
    public void limitCapsTheRowsBelowTheRoot() {
        GCPathEntry root = entry(1000, entry(500, entry(400)), entry(400), entry(300));
        TreeTableNode shown = HeapGcRootsPage.generate(root, false, 2).getRoots().get(0);
        assertEquals(1, shown.getChildren().size());
        assertEquals(1, shown.getChildren().get(0).getChildren().size());
    }

    private static GCPathEntry entry(long size, final GCPathEntry... children) {
        return new GCPathEntry(GCPathEntry.JVMTI_HEAP_REFERENCE_FIELD, 0, Cargo.class, "load", 1, size) {
            {
                for (GCPathEntry child : children) {
                    addChild(child);
                }
            }
        };
    }

    private static String cell(Map node, int column) {
        return (String) ((Map) ((List) node.get("cells")).get(column)).get("value");
    }

    /** The reference shown in the first column, without its markup. */
    private static String name(Map node) {
        return cell(node, 0).replaceAll("<[^>]*>", "");
    }

    public static void main(String[] args) throws Exception {
        BreakpointController controller = new BreakpointController();
        controller.bindInteractiveHandler(new InteractiveHandler());
        controller.bindThreadFilter(new DefaultThreadFilter());
        controller.bindFrUIRequests(new FRUIPageTracker());
        controller.activate(null);
        final CountDownLatch stop = new CountDownLatch(1);
        final CountDownLatch holding = new CountDownLatch(1);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadLocal<Cargo> local = new ThreadLocal<Cargo>();
                local.set(new Cargo());
                holding.countDown();
                try {
                    stop.await();
                } catch (InterruptedException e) {
                    // ends
                }
                local.remove();
            }
        }, "cargo-holder");
        worker.start();
        holding.await();
        held = new Cargo();
        try {
            HeapGcRootsPage gcRoots = new HeapGcRootsPage();
            gcRoots.bindHeapConfig(PageHarness.proxy(IHeapConfig.class, new PageHarness.Handler() {
                @Override
                protected Object call(String name, Object[] a) {
                    return "getGcRootsMaxDepth".equals(name) ? (Object) 10
                            : "getGcRootsApiTimeout".equals(name) ? (Object) 60000L : null;
                }
            }));
            gcRoots.bindDecompiler(PageHarness.proxy(IDecompiler.class, new PageHarness.Handler()));
            PageHarness page = new PageHarness(gcRoots);
            JvmtiChildJvm.report("page", page.get("observer", null, "search", Cargo.class.getName()).body);
        } finally {
            stop.countDown();
            controller.deactivate(null);
        }
        System.exit(0);
    }
}
