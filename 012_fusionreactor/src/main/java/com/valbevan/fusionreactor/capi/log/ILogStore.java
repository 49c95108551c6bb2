/*
 * Queue-style log buffer: `offer` adds raw details, `poll` returns a `LogEntry`, `isEmpty` checks
 * it.
 */
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public interface ILogStore {

  void offer(String logFileName, Level level, String logString, Throwable thr);

  LogEntry poll();

  boolean isEmpty();
}
