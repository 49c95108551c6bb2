package com.valbevan.fusionreactor.toolkit.thread.management;

/**
 * MXBean that exposes a thread group, so the threads FusionReactor started can be watched through
 * JMX.
 */
public class FusionReactorThreadGroupMBean implements FusionReactorThreadGroupMXBean {

    private final ThreadGroup threadGroup;

    /**
     * @param threadGroup the thread group to expose
     */
    public FusionReactorThreadGroupMBean(ThreadGroup threadGroup) {
        this.threadGroup = threadGroup;
    }

    public String getName() {
        return threadGroup.getName();
    }

    public int getActiveCount() {
        return threadGroup.activeCount();
    }

    public int getActiveGroupCount() {
        return threadGroup.activeGroupCount();
    }

    public String[] getThreadNames() {
        // enumerate fills at most the array length, so threads started in between are left out.
        Thread[] threads = new Thread[threadGroup.activeCount()];
        int count = threadGroup.enumerate(threads, true);
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = threads[i].getName();
        }
        return names;
    }
}
