/*
 * Fixed-window rate limiter: a Limit holds a start time and an atomic count, and allows() swaps in
 * a fresh Limit once the window has passed, then counts the call against the current one. The
 * AtomicReference and compare-and-set let concurrent callers share one window without locking.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadSnapshotRateLimiter {
  /**
   * One window; its counter keeps rising past max, so every later call in the window is refused
   * until the window is replaced.
   */
  private static class Limit {
    private final int max;

    private final long start;

    private final AtomicLong counter;

    private final long duration;

    public Limit( int max, long duration ) {
      this.max = max;
      this.start = System.currentTimeMillis();
      this.counter = new AtomicLong( 0 );
      this.duration = duration;
    }

    private long inc() {
      return counter.incrementAndGet();
    }

    /**
     * Decrements by one in a compare-and-set retry loop but never below 1: with count 1 it returns
     * 0 and leaves the count unchanged.
     */
    private long reject() {
      long curr, dec;
      do {
        curr = counter.get();
        if ( curr == 0 ) {
          return 0;
        }

        dec = curr - 1;
        if ( dec <= 0 ) {
          return 0;
        }
      } while ( !counter.compareAndSet( curr, dec ) );
      return dec;
    }

    /**
     * Strictly greater, so a call exactly duration ms after start still falls in the old window.
     */
    public boolean expired() {
      return System.currentTimeMillis() - start > duration;
    }

    public String toString() {
      return start + " " + counter.get();
    }

    /**
     * Counts the call first, so with max 10 the tenth call (count 10) is allowed and the eleventh
     * (count 11) is refused.
     */
    public boolean allowed() {
      return inc() <= max;
    }

    public Limit reset() {
      return new Limit( max, duration );
    }
  }

  private final AtomicReference<Limit> limit = new AtomicReference<>();

  public ThreadSnapshotRateLimiter( int max, long duration ) {
    limit.set( new Limit( max, duration ) );
  }

  /**
   * On expiry only the thread whose compare-and-set wins installs the new Limit; the others use
   * whichever Limit is now current, so the window resets once.
   */
  public boolean allows() {
    Limit current = limit.get();
    if ( current.expired() ) {
      Limit newLimit = current.reset();
      if ( limit.compareAndSet( current, newLimit ) ) {
        current = newLimit;
      } else {
        current = limit.get();
      }
    }
    return current.allowed();
  }

  /**
   * Gives back one slot in the current window; ignored once the window has expired, since the next
   * allows() replaces it.
   */
  public void reject() {
    Limit current = limit.get();
    if ( current.expired() ) {
      return;
    }
    current.reject();
  }

}
