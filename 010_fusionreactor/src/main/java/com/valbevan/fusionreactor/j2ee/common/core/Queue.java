/*
 * LinkedList capped at maxLength, which is 100 by default. add removes the oldest elements from
 * the front until there is room. resize trims the front when the cap shrinks. With a cap of 0, add
 * stores nothing yet still returns true.
 */
package com.valbevan.fusionreactor.j2ee.common.core;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.j2ee.common.logging.LogHandler;

import java.util.LinkedList;
import java.util.logging.Level;

public class Queue extends LinkedList {
  static final long serialVersionUID = 1L;

  private long maxLength = 100;

  public Queue() {
    super();
  }

  public Queue(long length) {
    maxLength = length;
  }

  public boolean add(Object o) {
    synchronized (this) {
      if (maxLength == 0)
        return true;

      while (size() >= maxLength) {
        removeFirst();
      }

      return super.add(o);
    }
  }

  public long getMaxLength() {
    return maxLength;
  }

  public void resize(long newSize) {
    LogHandler.log(IFusionLoggerService.LOG_REACTOR, Level.FINEST, "Queue is being resized - maxLength: "
        + maxLength + ", Backing size: " + size());
    synchronized (this) {
      if (maxLength == newSize) {
        return;
      }
      boolean smaller = (newSize < maxLength);
      maxLength = newSize;
      // Growing the cap leaves the contents unchanged. Shrinking it from 100 to 60 with 80
      // elements removes the oldest 20.
      if (smaller) {
        if (size() > maxLength) {
          while (size() > maxLength) {
            removeFirst();
          }
        }
      }
    }
    LogHandler.log(IFusionLoggerService.LOG_REACTOR, Level.FINEST, "Queue resize complete - maxLength: " + maxLength
        + ", Backing size: " + size());
  }
}
