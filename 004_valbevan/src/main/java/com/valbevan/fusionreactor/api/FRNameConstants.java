package com.valbevan.fusionreactor.api;

/**
 * A collected set of names of parts of the FR ecosystem
 */
public interface FRNameConstants {
    /**
     * <b>Crash Protection</b>
     */
    String CRASH_PROTECTION = "Crash Protection";
}
