package com.valbevan.fusionreactor.plugin.jvmti;

public interface IMonitorListener {

    /**
     * Reports a monitor object with a count.
     */
    void monitor(Object monitor, int count);

}
