package com.valbevan.fusionreactor.osgi;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Interface for code profilers.
 */
public interface IProfiler {

    /**
     * Start profiling the supplied thread
     *
     * @param thread the thread to profile
     */
    public void startProfileThread(Thread thread);

    /**
     * Stop profiling the supplied thread
     * @param tdbiThread the thread to stop profiling
     */
    public void stopProfileThread(Thread tdbiThread);

    /**
     * Return if the supplied thread is being profiled
     * @param thread the thread to check
     * @return true if the thread is being profiled
     */
    public boolean isProfilingThread(Thread thread);

    /**
     * Start profiling the supplied transaction
     * @param thread the transaction to profile
     */
    public void startProfileTransaction(BaseTransaction thread);

    /**
     * Stop profiling the supplied transaction
     * @param tdbiThread the transaction to stop profiling
     */
    public void stopProfileTransaction(BaseTransaction tdbiThread);

    /**
     * Return if the supplied transaction is being profiled
     * @param thread the transaction to check
     * @return true if the supplied transaction has a valid profiler id
     */
    public boolean isProfilingTransaction(BaseTransaction thread);

    /**
     * Return the profile id for the supplied thread
     * @param threadId the id of the thread
     * @return A valid profile id if the thread is being profiled, -1 otherwise
     */
    public long getProfileIdForThread(long threadId);

    /**
     * Return the number of active profiles
     * @return the number of profiles started.
     */
    public int getNumberOfActiveProfileContexts();

    /**
     * Unlike getProfileIdForThread, which returns a long, this returns the id as a String.
     */
    public String getFullProfilerIdForThread(long threadId);

    public Map<String,String> getProfileDetails(long profilerThreadId);

    public Object getTreeTable(long threadId, boolean complete);

    /**
     * Overload that checks by thread id instead of by Thread instance.
     */
    public boolean isProfilingThread(long threadId);

}
