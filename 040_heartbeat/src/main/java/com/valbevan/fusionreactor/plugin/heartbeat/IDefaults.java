/*
 * Constants for the heartbeat plugin: INTERVAL is in milliseconds (5 * 1000 = 5000), and
 * logFileVersion fills the second field of each log line.
 */
package com.valbevan.fusionreactor.plugin.heartbeat;

public interface IDefaults {

  public final static String KEY_LOGFILE = "logfile";
  public final static String KEY_INTERVAL = "interval";
  public final static String LOGFILE = "heartbeat";
  public final static long INTERVAL = 5 * 1000;
  public static final int logFileVersion = 1;
}
