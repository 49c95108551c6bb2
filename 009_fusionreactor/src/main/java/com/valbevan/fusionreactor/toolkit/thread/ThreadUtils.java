package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Utility functions for threads
 */
public class ThreadUtils {

    private static final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
    private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    private static final boolean isThreadContentionMonitoringEnabled = threadMxBean.isThreadContentionMonitoringEnabled();
    /**
     * Allocated-byte lookup is off below Java 7 or when the system property
     * fr.thread.allocated.memory.enabled is set to anything but "true"; defaults to enabled.
     */
    private static final boolean isJava7OrNewer = JavaUtils.isAtLeastJava7() && Boolean.parseBoolean(System.getProperty("fr.thread.allocated.memory.enabled", "true"));

    /**
     * Get the number of bytes allocated by this thread id
     * <p>
     * This is only available from java 7 upwards
     *
     * @param threadId the id of the thread to get the memory for
     * @return the number of bytes allocated to this thread
     */
    public static long getThreadAllocatedBytes(long threadId) {
        if (!isJava7OrNewer) {
            return -1;
        }

        try {
            ObjectName objectName = new ObjectName(ManagementFactory.THREAD_MXBEAN_NAME);
            // Called reflectively through the MBean server because the allocated-bytes operation
            // is not on the base ThreadMXBean interface. The signature must name the primitive
            // "long" or the operation lookup fails.
            Long memUsedPerThread = (Long) mbeanServer.invoke(objectName, "getThreadAllocatedBytes", new Long[]{threadId}, new String[]{long.class.getName()});
            return memUsedPerThread;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Get all threads
     *
     * @return a collection of all the threads
     */
    public static Collection<ExtendedThreadInfo> getAllThreads() {
        Map<Long, Thread> threadMap = new LinkedHashMap<Long, Thread>();

        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        while (rootGroup.getParent() != null) {
            rootGroup = rootGroup.getParent();
        }

        int numThreads = rootGroup.activeCount();
        // The active count is only an estimate and threads may start before enumerate runs, so
        // twice the space is allocated. Threads beyond the array length are silently dropped.
        Thread[] threads = new Thread[numThreads * 2]; // Double the predicted number of threads to mitigate race conditions
        rootGroup.enumerate(threads, true);

        // Unused slots past the enumerated count stay null and are skipped.
        for (Thread t : threads) {
            if (t != null) {
                threadMap.put(t.getId(), t);
            }
        }

        List<ExtendedThreadInfo> threadInfos = new ArrayList<ExtendedThreadInfo>(threads.length);

        // Locked monitors and synchronizers are requested, which can be costly. Threads that ended
        // after enumeration get no match in the map and are left out, as are threads that only
        // appear in the dump.
        ThreadInfo[] allThreads = threadMxBean.dumpAllThreads(true, true);
        for (ThreadInfo ti : allThreads) {
            if (ti == null) continue;
            Thread t = threadMap.get(ti.getThreadId());
            if (t != null) {
                threadInfos.add(new ExtendedThreadInfo(t, ti));
            }
        }

        // Ordering comes from ExtendedThreadInfo's natural order.
        Collections.sort(threadInfos);
        return threadInfos;
    }

    /**
     * Find the threads with the given id's
     *
     * @param ids the ids of the threads.
     * @return a collection of all the matching threads
     */
    public static Collection<ExtendedThreadInfo> getThreadsById(long... ids) {
        Collection<ExtendedThreadInfo> allThreads = getAllThreads();

        Collection<ExtendedThreadInfo> ret = new ArrayList<ExtendedThreadInfo>(ids.length);

        // A set gives constant-time lookups; duplicate ids collapse, so each thread is returned at
        // most once. An empty argument list returns an empty collection.
        Set<Long> longs = new HashSet<Long>(ids.length);
        for (long id : ids)
            longs.add(id);

        for (ExtendedThreadInfo current : allThreads) {
            Thread t = current.getThread();
            if (t != null && longs.contains(t.getId())) {
                ret.add(current);
            }
        }

        return ret;
    }

    /**
     * Get the threads with the given name
     *
     * @param threadNames the name to use for the lookup
     * @return the collection of matching  threads
     */
    public static Collection<ExtendedThreadInfo> getThreadsByName(String... threadNames) {
        Collection<ExtendedThreadInfo> extendedThreadInfos = new ArrayList<ExtendedThreadInfo>();

        Collection<ExtendedThreadInfo> allThreads = getAllThreads();
        List<String> wantedNames = Arrays.asList(threadNames);

        for (ExtendedThreadInfo currentThread : allThreads) {
            ThreadInfo info = currentThread.threadInfo();
            if (info == null) continue;
            String threadName = info.getThreadName();
            // Matching is exact and case-sensitive on the name captured in the dump, not the live
            // thread name.
            if (wantedNames.contains(threadName)) {
                extendedThreadInfos.add(currentThread);
            }
        }
        return extendedThreadInfos;
    }

    /**
     * Find the threads with the given state. This will search all threads looking for
     * threads that match the given state.
     *
     * @param state the state to look for. This state should match
     *              {@link Thread.State}.
     * @return a collection of all the matching threads
     */
    public static Collection<ExtendedThreadInfo> getThreadsByState(String state) {
        Collection<ExtendedThreadInfo> extendedThreadInfos = new ArrayList<ExtendedThreadInfo>();
        Collection<ExtendedThreadInfo> allThreads = getAllThreads();
        // Input is upper-cased so "runnable" matches RUNNABLE; a null state throws
        // NullPointerException. The live state is read, which may differ from the one in the dump.
        String searchFor = state.toUpperCase();
        for (ExtendedThreadInfo currentThread : allThreads) {
            Thread thread = currentThread.getThread();
            if (thread == null) continue;
            String threadState = thread.getState().name();
            if (threadState.equals(searchFor)) {
                extendedThreadInfos.add(currentThread);
            }
        }
        return extendedThreadInfos;
    }

    /**
     * Get the thread for with the specified id.
     *
     * @param id id of the thread to find
     * @return the thread found
     */
    public static Thread getThreadById(long id) {
        FindThreadById finder = new FindThreadById(id);
        visitThreads(finder);
        // Null when no live thread has the id.
        return finder.getThread();
    }

    /**
     * Visit the list of current threads using the provided {@link ThreadVisitor}.
     * Visiting will continue until the visitor returns <b>false</b> or we run out of threads to visit.
     *
     * @param selector the {@link ThreadVisitor} used to visit each thread
     */
    public static void visitThreads(ThreadVisitor selector) {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        while (rootGroup.getParent() != null) {
            rootGroup = rootGroup.getParent();
        }

        int numThreads = rootGroup.activeCount();
        Thread[] threads = new Thread[numThreads * 2]; // Double the predicted number of threads to mitigate race conditions
        // The actual count from enumerate bounds the loop so only filled slots are visited.
        numThreads = rootGroup.enumerate(threads, true);

        for (int i = 0; i < numThreads; i++) {
            Thread thread = threads[i];
            if (!selector.visit(thread)) {
                return;
            }
        }
    }

    /**
     * The list of thread ids that are deadlocked.
     *
     * @return a collection of deadlocked thread ids. Always empty if thread contention monitoring is not enabled.
     */
    public static Set<Long> getDeadlockThreadIds() {
        // Returns an empty immutable set when contention monitoring was off at class load; the
        // flag is not re-read later.
        if (isThreadContentionMonitoringEnabled) {
            long[] deadlockedIds = threadMxBean.findDeadlockedThreads();
            Set<Long> deadlocks = new HashSet<Long>();
            // findDeadlockedThreads returns null, not an empty array, when nothing is deadlocked.
            if (deadlockedIds != null) {
                for (long id : deadlockedIds) {
                    deadlocks.add(id);
                }
            }
            return deadlocks;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * A class that implements {@link ThreadVisitor} that will
     * find the thread with the given id.
     *
     */
    public static class FindThreadById implements ThreadVisitor {
        private final long id;
        private Thread thread;

        public FindThreadById(long id) {
            this.id = id;
        }

        @Override
        public boolean visit(Thread thread) {
            if (thread.getId() == id) {
                this.thread = thread;
            }
            // Returning false once a match is stored stops the walk at the first hit.
            return this.thread == null;
        }

        public Thread getThread() {
            return thread;
        }
    }

    public static interface ThreadVisitor {
        /**
         * Visit this thread
         * @param thread the thread to visit
         * @return true to continue visiting threads
         */
        boolean visit(Thread thread);
    }

    /**
     * Unboxing throws NullPointerException if the collection holds a null.
     */
    public static long[] toArray(Collection<Long> listValues) {
        long[] arrayValues = new long[listValues.size()];
        int i = 0;
        for (Long l : listValues) {
            arrayValues[i++] = l;
        }
        return arrayValues;
    }
}
