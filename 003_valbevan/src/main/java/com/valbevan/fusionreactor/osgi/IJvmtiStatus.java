/*
 * Reports a paused-thread count and exception support.
 */
package com.valbevan.fusionreactor.osgi;

public interface IJvmtiStatus {
    int getNumberOfPausedThreads();

    boolean hasExceptionSupport();
}
