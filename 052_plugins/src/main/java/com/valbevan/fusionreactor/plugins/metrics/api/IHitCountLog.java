package com.valbevan.fusionreactor.plugins.metrics.api;

import java.util.logging.Level;

/**
 * The log of the hit count service, registered as an OSGi service.
 */
public interface IHitCountLog {

    /**
     * Read once at class load from the system property fr.hc.debug; when true, the hit count
     * service logs every transaction it processes, and messages of every level are logged as INFO.
     */
    public static final boolean DEBUG = Boolean.getBoolean("fr.hc.debug");

    /**
     * Read once at class load from the system property fr.hc.test.debug; when true, messages go to
     * standard output only.
     */
    public static final boolean TEST_DEBUG = Boolean.getBoolean("fr.hc.test.debug");

    /**
     * Logs a message.
     *
     * @param level   the level of the message
     * @param source  the name of the part that logs
     * @param message the message
     */
    public void log(Level level, String source, String message);

    /**
     * Logs a message with the throwable that caused it.
     *
     * @param level   the level of the message
     * @param source  the name of the part that logs
     * @param message the message
     * @param t       the cause, may be null
     */
    public void log(Level level, String source, String message, Throwable t);
}
