/*
 * Declares a logging contract with error, warning, info and debug levels, each taking a message
 * and a throwable.
 */
package com.valbevan.fusionreactor.plugin.jvmti.log;

public interface ILog {
    void logError( String message, Throwable t );

    void logWarning( String message, Throwable t );

    void logInfo( String message, Throwable t );

    void logDebug( String message, Throwable t );
}
