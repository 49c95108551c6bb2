package com.valbevan.fusionreactor.plugin.jvmti;

public interface IMonitorListener {

    /**
     * Reports a monitor object with the stack depth of the frame that holds it.
     */
    void monitor(Object monitor, int depth);

}
