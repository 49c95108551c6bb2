/*
 * Callback receiving one Thread per call.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IThreadListener {

    public void thread(Thread thread);

}
