package com.valbevan.fusionreactor.plugins.jvmti.api;

/**
 * Reports which optional agent capabilities are present, so callers can check before relying on
 * exception support.
 */
public interface IJvmtiFeatures {

    /**
     * @return true if the agent installer is in use.
     */
    boolean isAgentInstaller();

    /**
     * @return true if exception support is available.
     */
    boolean hasExceptionSupport();

    /**
     * @return true if event snapshots can be taken.
     */
    boolean hasEventSnapshotSupport();
}
