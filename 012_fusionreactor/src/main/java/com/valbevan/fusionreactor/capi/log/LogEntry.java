/*
 * Immutable record of one log line with its file name, level, application, trace id and
 * originating thread; every field is set once in the constructor and only read through getters.
 */
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public class LogEntry {

  private final String filename;
  private final Level level;
  private final String text;
  private final String app;
  private final String traceID;
  private final Thread sourceThread;

  /**
   * The parameter order puts `text` before `level`, unlike the field order.
   */
  public LogEntry(String filename, String text, Level level, String app, String traceID, Thread sourceThread) {
    this.filename = filename;
    this.level = level;
    this.text = text;
    this.app = app;
    this.traceID = traceID;
    this.sourceThread = sourceThread;
  }

  /**
   * Leaves level, app, trace id and source thread null, so readers of those getters must handle
   * null.
   */
  public LogEntry(String filename, String text) {
    this(filename, text, null, null, null, null);
  }

  public String getFilename() {
    return filename;
  }

  public Level getLevel() {
    return level;
  }

  public String getText() {
    return text;
  }

  public String getApp() {
    return app;
  }

  public String getTraceID() {
    return traceID;
  }

  public Thread getSourceThread() {
    return sourceThread;
  }


}
