package com.valbevan.fusionreactor.guard.api_extra;

/**
 * The queue in which the request protection holds requests back until they may run. It is looked up as an OSGi
 * service; when none is registered the queue is taken to be empty.
 */
public interface IFRRequestQueue {

    /**
     * @return the number of requests waiting in the queue now
     */
    long getSize();
}
