/*
 * Exposes a request's StreamData statistics and a release call that detaches them.
 */
package com.valbevan.fusionreactor.trackedstream;

public interface StreamDataProvider
{
    public abstract StreamData getStreamData();

    public abstract void release();
}
