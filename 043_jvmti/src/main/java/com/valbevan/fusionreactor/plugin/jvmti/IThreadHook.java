package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Implement with care.
 * <p>
 * Cleanup thread related stuff if you can or user requests.
 */
public interface IThreadHook {

    /**
     * Called on thread start and end; implementations run on those threads, so they should do
     * little work.
     */
    public void threadStart(Thread t);

    public void threadEnd(Thread t);

}
