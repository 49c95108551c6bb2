/*
 * Contract for starting, stopping and checking profiling, per thread (by object or id) and per
 * transaction, plus lookup of a thread's profile id and a count of active profile contexts.
 */
package com.valbevan.fusionreactor.osgi;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IProfiler {
    void startProfileThread(Thread t);

    void stopProfileThread(Thread t);

    boolean isProfilingThread(Thread t);

    boolean isProfilingThread(long tId);

    void startProfileTransaction(BaseTransaction b);

    void stopProfileTransaction(BaseTransaction b);

    boolean isProfilingTransaction(BaseTransaction b);

    long getProfileIdForThread(long threadId);

    int getNumberOfActiveProfileContexts();
}
