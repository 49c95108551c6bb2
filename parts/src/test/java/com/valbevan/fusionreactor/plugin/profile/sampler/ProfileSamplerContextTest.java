package com.valbevan.fusionreactor.plugin.profile.sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.LockInfo;
import java.util.Map;

import org.junit.Test;

/**
 * The profiler samples a thread's stack again and again and merges the stacks into a call tree,
 * each node holding the time of the samples that passed through it.
 */
public class ProfileSamplerContextTest {

    private static volatile boolean stop;
    private static volatile long sink;

    private static void spinForProfile() {
        while (!stop) {
            sink += System.nanoTime() % 7;
        }
    }

    /** The node of the given method, searched depth first below the node. */
    private static ProfileSampleNode find(ProfileSampleNode node, String method) {
        if (node.getSource() instanceof MethodCall && ((MethodCall) node.getSource()).getMethodName().equals(method)) {
            return node;
        }
        if (node.getChildren() != null) {
            for (ProfileSampleNode child : node.getChildren()) {
                ProfileSampleNode found = find(child, method);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void busyThreadGivesACallTree() throws Exception {
        stop = false;
        Thread busy = new Thread(ProfileSamplerContextTest::spinForProfile, "profile-test-busy");
        busy.setDaemon(true);
        busy.start();
        try {
            ProfileSamplerContext profile = new ProfileSamplerContext(busy, null, null);
            ProfileSampleNode spin = null;
            long deadline = System.currentTimeMillis() + 10000;
            while ((spin == null || profile.getSamples() < 5) && System.currentTimeMillis() < deadline) {
                profile.sample();
                spin = profile.getRoot() == null ? null : find(profile.getRoot(), "spinForProfile");
                Thread.sleep(2);
            }
            profile.finish();

            assertNotNull("the busy method is in the tree", spin);
            MethodCall root = (MethodCall) profile.getRoot().getSource();
            assertEquals("the thread's entry frame is the root", "java.lang.Thread", root.getClassname());
            MethodCall call = (MethodCall) spin.getSource();
            assertEquals(ProfileSamplerContextTest.class.getName(), call.getClassname());
            assertTrue(call.getLineNumber() > 0);
            assertTrue(spin.getDuration() > 0 && spin.getDuration() <= profile.getRoot().getDuration());
            assertEquals(profile.getRoot().getDuration(), profile.getDuration());
            assertEquals(busy.getId(), profile.getThreadId());

            Map<Object, Object> payload = profile.getPayload();
            assertEquals(profile.getSamples(), payload.get("samples"));
            assertTrue(payload.containsKey("pid"));
            assertFalse("finished profiles are not active", payload.containsKey("active_pid"));
        } finally {
            stop = true;
            busy.join(10000);
        }
    }

    private static StackTraceElement frame(String method) {
        return new StackTraceElement("app.Service", method, "Service.java", 10);
    }

    @Test
    public void stacksMergeIntoSharedPaths() {
        ProfileSamplerContext profile = new ProfileSamplerContext(Thread.currentThread(), null, null);
        // innermost frame first, as the JVM gives stacks
        profile.merge(10, new StackTraceElement[] { frame("query"), frame("handle"), frame("run") }, null);
        profile.merge(5, new StackTraceElement[] { frame("render"), frame("handle"), frame("run") }, null);
        profile.merge(3, new StackTraceElement[] { frame("query"), frame("handle"), frame("run") },
                new LockTime(new LockInfo("java.lang.Object", 99)));

        ProfileSampleNode root = profile.getRoot();
        assertEquals("run", ((MethodCall) root.getSource()).getMethodName());
        assertEquals(18, root.getDuration());
        ProfileSampleNode handle = find(root, "handle");
        assertEquals(18, handle.getDuration());
        ProfileSampleNode query = find(root, "query");
        assertEquals(13, query.getDuration());
        assertEquals(10, query.get(ProfileSamplerContext.SELF_TIME).getDuration());
        assertEquals(3, query.get(new LockTime(new LockInfo("java.lang.Object", 99))).getDuration());
        assertEquals(5, find(root, "render").get(ProfileSamplerContext.SELF_TIME).getDuration());
        assertNull(find(root, "missing"));
    }
}
