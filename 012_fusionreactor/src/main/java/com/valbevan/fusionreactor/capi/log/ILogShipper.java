/*
 * Contract for sending one `LogEntry` to wherever an implementation delivers it.
 */
package com.valbevan.fusionreactor.capi.log;

public interface ILogShipper {

  void ship(LogEntry logEntry);
}
