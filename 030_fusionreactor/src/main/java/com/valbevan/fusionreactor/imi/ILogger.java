/*
 * Logging sink with severe, debug and plain levels taking messages, throwables or both.
 */
package com.valbevan.fusionreactor.imi;

public interface ILogger {
   void logSevere(String message);

   void logSevere(String message, Throwable t);

   void logSevere(Throwable t);

   void logDebug(Object message);

   void log(Object message);

   void log(String message, Throwable t);
}
