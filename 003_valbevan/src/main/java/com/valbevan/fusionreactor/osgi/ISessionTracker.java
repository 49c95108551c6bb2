/*
 * Contract for session counters: total, rejected, destroyed, created and active, overall or per
 * application name, with a list of names and a capture step.
 */
package com.valbevan.fusionreactor.osgi;

import java.util.List;

public interface ISessionTracker {
    long getTotalCount();

    long getRejected();

    long getDestroyed();

    long getCreated();

    long getActive();

    long getTotalCount(String name);

    long getRejected(String name);

    long getDestroyed(String name);

    long getCreated(String name);

    long getActive(String name);

    List<String> getApplicationNames();

    void capture() throws Throwable;
}
