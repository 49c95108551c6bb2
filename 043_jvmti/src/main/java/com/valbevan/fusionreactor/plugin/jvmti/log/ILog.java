package com.valbevan.fusionreactor.plugin.jvmti.log;

/**
 * Logging sink with one method per severity; each takes a message and an optional throwable.
 */
public interface ILog {
    void logError( String pString, Throwable pE );

    void logWarning( String pString, Throwable pE );

    void logInfo( String pString, Throwable pE );

    void logDebug( String pString, Throwable pE );
}
