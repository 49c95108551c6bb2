package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Determines if a thread should be allowed to break rather than continuing execution
 */
public interface IThreadFilter {

    boolean isAllowedThread(Thread thread);
}
