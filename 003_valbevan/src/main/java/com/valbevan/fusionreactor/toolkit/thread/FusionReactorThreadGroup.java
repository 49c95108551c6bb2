package com.valbevan.fusionreactor.toolkit.thread;

import com.valbevan.fusionreactor.toolkit.thread.management.FusionReactorThreadGroupMBean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Thread group that contains all threads started by FusionReactor.
 * 
 */
public final class FusionReactorThreadGroup extends ThreadGroup {

    private static final FusionReactorThreadGroup THREAD_GROUP = new FusionReactorThreadGroup();
    private ObjectInstance mbean = null;

    private FusionReactorThreadGroup() {
        super("FusionReactor");
        // The MBean is registered only when the fr.thread.group.bean system property is "true".
        if (Boolean.getBoolean("fr.thread.group.bean")) {
            installJMXBean();
        }
    }

    /**
     * Get a static instance of this ThreadGroup.
     * 
     * @return FusionReactorThreadGroup
     */
    public static FusionReactorThreadGroup getThreadGroup() {
        return THREAD_GROUP;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        super.uncaughtException(t, e);
    }

    @Override
    protected void finalize() throws Throwable {

        // The property is read again here, so changing it at runtime changes whether the bean is
        // removed.
        if (Boolean.getBoolean("fr.thread.group.bean")) {
            uninstallJMXBean();
        }

        super.finalize();
    }

    /**
     * Install MXBean for monitoring
     */
    protected void installJMXBean() {
        try {
            // Only one registration per instance; errors such as a name already registered are
            // ignored, leaving mbean null.
            if (mbean != null)
                return;
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.valbevan.fusionreactor.toolkit.thread:type=FusionReactorThreadGroupMBean");
            // add this thread group as bean
            mbean = mbs.registerMBean(new FusionReactorThreadGroupMBean(this), name);
        }catch(Exception e){}
    }

    /**
     * Uninstall MXBean for monitoring
     */
    protected void uninstallJMXBean() {
        try {
            if (mbean == null)
                return;
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            mbs.unregisterMBean(this.mbean.getObjectName());
            mbean = null;
        }catch(Exception e){}
    }

    /**
     * Check the existence of the Thread t in this ThreadGroup.
     *
     * @param t Thread to determine if in this ThreadGroup.
     * @return Is the Thread t in this ThreadGroup?
     */
    public boolean contains(Thread t) {
        ThreadGroup tg = t.getThreadGroup();
        while (tg != null) {
            // Walks up the parents, so threads in nested groups such as the scheduler worker group
            // also count.
            if (tg.equals(THREAD_GROUP))
                return true;
            tg = tg.getParent();
        }
        return false;
    }
}
