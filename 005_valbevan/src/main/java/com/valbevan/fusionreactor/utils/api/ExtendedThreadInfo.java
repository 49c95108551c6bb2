/*
 * Pairs a ThreadInfo snapshot with the priority, daemon flag and hash code read from the live
 * Thread at construction. It also keeps the snapshot's stack trace array so later reads reuse it.
 */
package com.valbevan.fusionreactor.utils.api;

import java.lang.management.ThreadInfo;

public class ExtendedThreadInfo {
  private final ThreadInfo ti;
  private final long priority;
  private final StackTraceElement[] ste;
  private final int hashCode;
  private final boolean isDaemon;

  /**
   * The info argument must be non-null, since its stack trace is read at once.
   */
  public ExtendedThreadInfo(Thread t, ThreadInfo info) {
    this.ti = info;

    // cache
    this.ste = ti.getStackTrace();

    if (t != null) {
      // could be possible to not have a java thread by now
      priority = t.getPriority();
      hashCode = t.hashCode();
      isDaemon = t.isDaemon();
    } else {
      // Without a Thread, priority and hash code become 0 and daemon becomes false. A real thread
      // priority is at least 1, so a priority of 0 marks this case.
      priority = 0;
      hashCode = 0;
      isDaemon = false;
    }
  }

  public int threadHashCode() {
    return hashCode;
  }

  public long getPriority() {
    return priority;
  }

  public StackTraceElement[] getStackTrace() {
    return ste;
  }

  public ThreadInfo threadInfo() {
    return ti;
  }

  public boolean isDaemon() {
    return isDaemon;
  }
}
