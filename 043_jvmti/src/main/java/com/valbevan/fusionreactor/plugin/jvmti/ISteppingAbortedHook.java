/*
 * Callback naming the thread whose stepping was aborted.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface ISteppingAbortedHook {
    void steppingAborted(Thread thread);
}
