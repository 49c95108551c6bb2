/*
 * Adds creation and destruction of sessions keyed by host.
 */
package com.valbevan.fusionreactor.osgi;

public interface ISessionTrackerProvider extends ISessionTracker {
    void createSession(String host);

    void destroySession(String host);
}
