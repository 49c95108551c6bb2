package com.valbevan.fusionreactor.plugin.jvmti.impl;

/**
 * Notified when a suspended thread is to resume, with the operation to resume it with.
 */
public interface IResumeListener {
    /**
     * This callback is called when a previously suspended thread resumes execution.
     * 
     * @param self The thread that got resumed
     * @param operation The operation to resume with (resume or one of the step kinds)
     */
    public void resume(Thread self, int operation);
}
