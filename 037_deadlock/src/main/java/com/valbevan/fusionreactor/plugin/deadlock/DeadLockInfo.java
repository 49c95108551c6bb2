/*
 * Holds one deadlocked thread id and resolves its name once, at construction, from the thread
 * MXBean.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

import java.lang.management.ManagementFactory;

public class DeadLockInfo {

    private long id;
    private String threadName;
    
    public DeadLockInfo(long id) {
        this.id = id;
        assignThreadName();
    }
    
    private void assignThreadName() {
        try
        {
            threadName = ManagementFactory.getThreadMXBean().getThreadInfo(id).getThreadName();
        }
        catch (Throwable e)
        {
            // A dead thread gives null thread info, so the chained call throws and this fallback
            // applies.
            threadName = "\"\"";
        }
    }
    
    public long getThreadID() {
        return this.id;
    }
    
    public String getThreadName() {
        return this.threadName;
    }
}
