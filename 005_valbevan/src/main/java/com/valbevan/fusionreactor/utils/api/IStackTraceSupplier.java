package com.valbevan.fusionreactor.utils.api;

/**
 * Produces stack trace dumps, either written to a log or returned as text.
 */
public interface IStackTraceSupplier {
  /**
  * log a stack trace now
  *
  * @param logfile
  * @param reason
  */
  public void logStackTraceNow(String logfile, String reason);

  /**
  * log to the default file
  */
  public void logStackTraceNow(String reason);

  /**
  * get the complete stack trace for the app
  */
  public String getCompleteStackTrace();

  /**
  * For a desired set of threads, get their stack traces
  *
  * @param threadIds
  * @param instanceId
  */
  public String getStackTrace(long[] threadIds, int instanceId);
}
