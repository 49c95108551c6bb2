package com.valbevan.fusionreactor.plugin.jvmti.impl;

/**
 * Notified when a thread resumes after a suspension, with the hits counted meanwhile.
 */
public interface IResumeListener {
    /**
     * This callback is called when a previously suspended thread resumes execution.
     * 
     * @param self The thread that got resumed
     * @param hitCount The hit count while we were suspended.
     */
    public void resume(Thread self, int hitCount);
}
