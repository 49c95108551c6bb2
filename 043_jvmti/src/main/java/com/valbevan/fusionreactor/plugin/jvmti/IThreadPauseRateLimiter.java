package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Determines if a thread should be allowed to break rather than continuing execution
 */
public interface IThreadPauseRateLimiter {

    boolean canPauseThread(Thread thread);

    /**
     * Must be called after a thread allowed by canPauseThread resumes, so its slot is freed.
     */
    void released(Thread thread);
}
