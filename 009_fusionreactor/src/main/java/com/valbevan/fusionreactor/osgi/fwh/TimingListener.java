/*
 * Profiles OSGi framework startup by sampling one thread's stack on a background thread and
 * attributing the samples to bundles between their RESOLVED and STARTED events. The constructor
 * starts the Profiler thread. Each cycle, that thread finds the thread named FelixStartLevel,
 * reads its full stack and lock info through ThreadMXBean, and stores the sample in its own list
 * and in each open bundle window. bundleChanged opens and closes those windows. finish stops
 * sampling and registers this object as an IFRStartupProfier service, through which the data is
 * read.
 */
package com.valbevan.fusionreactor.osgi.fwh;

import com.valbevan.fusionreactor.osgi.IFRStartupProfier;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.launch.Framework;

public class TimingListener implements BundleListener, IFRStartupProfier {

    /**
     * When this is null, startProfile leaves profiler null and no sampling happens.
     */
    static ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    private final Framework fwk;
    /**
     * Keyed by bundle symbolic name, so there is one Node per name.
     */
    private final Map<String, IBundleProfile> nodes = new HashMap<String, IBundleProfile>();
    private Profiler profiler;

    TimingListener(Framework fwk) {
        this.fwk = fwk;
        startProfile();
    }

    private void startProfile() {
        if (threadMxBean == null) {
            return;
        }
        profiler = new Profiler();
        // The new thread inherits the constructor caller's thread group, and findThread runs on
        // it, so that group is the one searched.
        final Thread thread = new Thread(profiler);
        thread.start();
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        final String symbolicName = event.getBundle().getSymbolicName();
        final int type = event.getType();
        IBundleProfile node = nodes.get(symbolicName);
        // The first event for a name only creates the Node, with its start set to now, and is not
        // passed to trace, so even a first RESOLVED opens no window.
        if (node == null) {
            nodes.put(symbolicName, new Node(symbolicName));
        } else {
            ((Node) node).trace(type, typeAsString(type), System.currentTimeMillis(), profiler);
        }
    }

    private String typeAsString(int type) {
        switch (type) {
            case BundleEvent.INSTALLED:
                return "INSTALLED";
            case BundleEvent.STARTED:
                return "STARTED";
            case BundleEvent.STOPPED:
                return "STOPPED";
            case BundleEvent.UPDATED:
                return "UPDATED";
            case BundleEvent.UNINSTALLED:
                return "UNINSTALLED";
            case BundleEvent.RESOLVED:
                return "RESOLVED";
            case BundleEvent.UNRESOLVED:
                return "UNRESOLVED";
            case BundleEvent.STARTING:
                return "STARTING";
            case BundleEvent.STOPPING:
                return "STOPPING";
            case BundleEvent.LAZY_ACTIVATION:
                return "LAZY_ACTIVATION";
            default:
                // Unlisted types still get a label, such as Unknown(3).
                return "Unknown(" + type + ")";
        }
    }

    /**
     * The sampling loop exits after its current sleep; registration then needs the framework to
     * have a bundle context.
     */
    public void finish() {
        if (profiler != null)
            profiler.running = false;

        registerService();
    }

    private void registerService() {
        final BundleContext bundleContext = fwk.getBundleContext();
        bundleContext.registerService(IFRStartupProfier.class, this, null);
    }

    public List<IProfilerNode> getProfile() {
        // Returns the live sample list rather than a copy.
        return profiler.nodes;
    }

    public List<IBundleProfile> getBundleTraces() {
        return new ArrayList<IBundleProfile>(nodes.values());
    }

    public Thread getThread() {
        return profiler.findThread();
    }

    static class Profiler implements Runnable {
        /**
         * Sampling period in milliseconds, from fr.framework.profile.interval, default 50.
         */
        private final int interval = Integer.getInteger("fr.framework.profile.interval", 50);
        private final List<IProfilerNode> nodes = new LinkedList<IProfilerNode>();
        /**
         * Windows are added and removed from bundle events while run iterates them; a
         * copy-on-write list lets that iteration proceed during changes.
         */
        private final List<Node> currentWindows = new CopyOnWriteArrayList<Node>();
        /**
         * volatile so the sampling thread sees the write made in finish.
         */
        private volatile boolean running = true;
        private Thread thread;

        @Override
        public void run() {


            // Each sample's value is the time since the previous sample ended: roughly the sleep
            // plus lookup, e.g. about 50,000,000 ns with the default interval.
            long nano = System.nanoTime();
            while (running) {
                final Thread startLevel = findThread();
                if (startLevel != null) {
                    // Integer.MAX_VALUE requests the full stack depth.
                    final ThreadInfo threadInfo = threadMxBean.getThreadInfo(startLevel.getId(), Integer.MAX_VALUE);
                    final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
                    final LockInfo lockInfo = threadInfo.getLockInfo();
                    incorporate(System.nanoTime() - nano, stackTrace, lockInfo);
                }
                nano = System.nanoTime();
                sleep();
            }
        }

        private Thread findThread() {

            // Cached after the first match; until then each cycle rescans the group.
            if (thread != null)
                return thread;

            Thread current = Thread.currentThread();
            final ThreadGroup threadGroup = current.getThreadGroup();
            final int count = threadGroup.activeCount();
            // Sized at twice the active count to leave room for threads started before enumerate,
            // which drops any that don't fit.
            final Thread groupThreads[] = new Thread[count * 2];
            threadGroup.enumerate(groupThreads);
            // Unfilled slots stay null and are skipped.
            for (Thread candidate : groupThreads) {
                if (candidate != null)
                    if (candidate.getName().equals("FelixStartLevel")) {
                        this.thread = candidate;
                        return candidate;
                    }
            }
            return null;
        }

        private void incorporate(long nano, StackTraceElement[] stackTrace, LockInfo lockInfo) {
            ProfileNode profileNode = new ProfileNode(nano, stackTrace, lockInfo);
            nodes.add(profileNode);
            // Each open window gets its own ProfileNode for the same sample, with the same
            // duration.
            for (Node currentWindow : currentWindows) {
                currentWindow.incorporate(nano, stackTrace, lockInfo);
            }
        }

        private void sleep() {
            try {
                // Interrupts are swallowed; only the running flag ends the loop.
                Thread.sleep(interval);
            } catch (InterruptedException ignored) {
            }
        }

        public void remove(Node node) {
            currentWindows.remove(node);
        }

        public void add(Node node) {
            currentWindows.add(node);
        }
    }

    private static class ProfileNode implements IProfilerNode {
        private final long nano;
        private final StackTraceElement[] stackTraceElements;
        private final LockInfo lockInfo;

        ProfileNode(long nano, StackTraceElement[] stackTraceElements, LockInfo lockInfo) {
            this.nano = nano;
            // The array is copied, but the StackTraceElement objects are shared.
            this.stackTraceElements = new StackTraceElement[stackTraceElements.length];
            System.arraycopy(stackTraceElements, 0, this.stackTraceElements, 0, stackTraceElements.length);
            this.lockInfo = lockInfo;
        }

        public long getNanoTime() {
            return nano;
        }

        public StackTraceElement[] getStackTrace() {
            return stackTraceElements;
        }

        public LockInfo getLockInfo() {
            return lockInfo;
        }
    }

    /**
     * One bundle's window in wall-clock millis: startName stays INSTALLED until RESOLVED is
     * traced, and endName stays NONE until STARTED.
     */
    static class Node implements IBundleProfile {
        private final String bundle;
        private String startName = "INSTALLED";
        private String endName = "NONE";
        private long start;
        private long end;

        private List<IProfilerNode> profilerNodes = new LinkedList<IProfilerNode>();

        public Node(String bundle) {
            this.bundle = bundle;
            start = System.currentTimeMillis();
        }

        void trace(int type, String name, long ms, Profiler profiler) {

            // RESOLVED opens the window and STARTED closes it; other types change nothing.
            // Example: RESOLVED at 1000 and STARTED at 1250 give a 250 ms window holding the
            // samples taken in between.
            if (BundleEvent.RESOLVED == type) {
                start = ms;
                startName = name;
                profiler.add(this);
            } else if (type == BundleEvent.STARTED) {
                end = ms;
                endName = name;
                profiler.remove(this);
            }
        }

        public String getBundleName() {
            return bundle;
        }

        public long startTime() {
            return start;
        }

        public long endTime() {
            return end;
        }

        public String startName() {
            return startName;
        }

        public String endName() {
            return endName;
        }

        @Override
        public List<IProfilerNode> getProfilerNodes() {
            return profilerNodes;
        }

        /**
         * Equality and hash use only the bundle name, so remove on the window list drops the Node
         * with that name.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Node node = (Node) o;

            if (!bundle.equals(node.bundle)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return bundle.hashCode();
        }

        @Override
        public String toString() {
            return "Node{" +
                    "bundle='" + bundle + '\'' +
                    ", start=" + start +
                    ", end=" + end +
                    '}';
        }

        /**
         * Called on the sampler thread while this window is open.
         */
        public void incorporate(long nano, StackTraceElement[] stackTrace, LockInfo lockInfo) {
            this.profilerNodes.add(new ProfileNode(nano, stackTrace, lockInfo));
        }
    }
}
