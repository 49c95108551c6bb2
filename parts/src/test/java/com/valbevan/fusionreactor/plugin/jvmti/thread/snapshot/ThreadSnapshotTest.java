package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSVariable;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A thread snapshot taken by hand in a child JVM running the JVMTI stand-in: the writer records
 * this thread's stack with each frame's variables, and the reader gives them back.
 */
public class ThreadSnapshotTest {

    static volatile int line;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void snapshotByHandIsReadBackWithStackAndVariables() throws Exception {
        JvmtiChildJvm child = JvmtiChildJvm.run(ThreadSnapshotTest.class, 120);
        String out = child.output();
        assertEquals(out, "by-hand manual {type=manual, reason=test}", child.get("source"));
        assertEquals(out, "snapshotHere:" + child.get("line") + " main", child.get("stack"));
        assertEquals(out, "greeting=hello answer=42 items=2:[one, two]", child.get("variables"));
    }

    @Test
    public void nullTopElementIsWrittenAsANullVariable() throws Exception {
        final File dir = folder.newFolder("snapshots");
        IThreadSnapshotConfig config = PageHarness.proxy(IThreadSnapshotConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                return "getDir".equals(name) ? dir : "getSnapshotLimitQuantity".equals(name) ? (Object) 10
                        : "getSnapshotLimitSize".equals(name) ? (Object) (-1) : null;
            }
        });
        File file = new File(dir, "single.json");
        Map<String, Object> top = new LinkedHashMap<String, Object>();
        top.put("missing", null);
        top.put("greeting", "hello");
        new ThreadSnapshot(null, config).logSingleFrame("single", new ISource() {
            @Override
            public String getType() {
                return "manual";
            }

            @Override
            public Map<String, Object> getProperties() {
                return Collections.<String, Object>emptyMap();
            }
        }, new DefaultThreadSnapshotFilter(), file, new Throwable().getStackTrace(), top);
        StringBuilder variables = new StringBuilder();
        for (TSVariable variable : new ThreadSnapshotFile(file).getVariables(0)) {
            variables.append(variable.name).append('=').append(variable.value).append(' ');
        }
        assertEquals("missing=null greeting=hello ", variables.toString());
    }

    public static void main(String[] args) throws Exception {
        final File dir = new File(args[0], "snapshots");
        IThreadSnapshotConfig config = PageHarness.proxy(IThreadSnapshotConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                return "getDir".equals(name) ? dir : "getSnapshotLimitQuantity".equals(name) ? (Object) 10
                        : "getSnapshotLimitSize".equals(name) ? (Object) (-1) : null;
            }
        });
        File file = new File(dir, "by-hand.json");
        snapshotHere(config, file);

        ThreadSnapshotFile snapshot = new ThreadSnapshotFile(file);
        JvmtiChildJvm.report("line", line);
        JvmtiChildJvm.report("source", snapshot.getId() + " " + snapshot.getSource().get("type") + " "
                + snapshot.getSource());
        StackTraceElement[] stack = snapshot.getStackTrace();
        JvmtiChildJvm.report("stack", stack[0].getMethodName() + ":" + stack[0].getLineNumber() + " "
                + stack[1].getMethodName());
        StringBuilder variables = new StringBuilder();
        for (TSVariable variable : snapshot.getVariables(0)) {
            if (variable.collection != null) {
                List<String> items = new ArrayList<String>();
                for (TSVariable item : variable.collection) {
                    items.add(item.value);
                }
                variables.append(variable.name).append('=').append(variable.size).append(':').append(items);
            } else if (!"config".equals(variable.name) && !"file".equals(variable.name)) {
                variables.append(variable.name).append('=').append(variable.value).append(' ');
            }
        }
        JvmtiChildJvm.report("variables", variables);
        System.exit(0);
    }

    private static void snapshotHere(IThreadSnapshotConfig config, File file) {
        String greeting = "hello";
        int answer = 42;
        List<String> items = new ArrayList<String>(Arrays.asList("one", "two"));
        line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        new ThreadSnapshot(null, config).log("by-hand", new ISource() {
            @Override
            public String getType() {
                return "manual";
            }

            @Override
            public Map<String, Object> getProperties() {
                return Collections.<String, Object>singletonMap("reason", "test");
            }
        }, new DefaultThreadSnapshotFilter(), file);
    }
}
