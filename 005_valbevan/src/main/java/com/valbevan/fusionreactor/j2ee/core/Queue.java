package com.valbevan.fusionreactor.j2ee.core;

import java.util.LinkedList;

/**
 * The Class Queue simply extends LinkedList but adds functionality to
 * enable the queue to remove the oldest entry before adding if the queue
 * reached a certain size.
 */
public class Queue extends LinkedList {
  static final long serialVersionUID = 1L;

  /**
   * Instantiates a new queue.
   */
  public Queue() {
    super();
  }

  /**
   * Instantiates a new queue.
   *
   * @param maxLength the max length
   */
  public Queue(long maxLength) {
    super();
    this.maxLength = maxLength;
  }

  private long maxLength = 100L;

  /*
   * (non-Javadoc)
   *
   * @see java.util.LinkedList#add(java.lang.Object)
   */
  @Override
  public boolean add(Object o) {

    synchronized (this) {
      // Do nothing with queue - pass through
      if (maxLength == 0L) {
        return true;
      }

      // Evicts oldest entries until there is room for one more, so after the add the size never
      // exceeds maxLength; e.g. maxLength 3 holding 3 items drops one, then adds to give 3.
      while (this.size() >= maxLength) {
        removeFirst();
      }

      return super.add(o);
    }
  }

  /**
   * Get the current maximum size {@code maxLength} for this {@code Queue}.
   *
   * @return the max length
   */
  public long getMaxLength() {
    return maxLength;
  }

  /**
   * Resize the queue to a new maximum length.
   *
   * @param newMaxLength the new max length
   */
  public void resize(long newMaxLength) {
    FusionReactor.debug("Queue is being resized - maxLength: " + maxLength + ", Backing size: " + size());
    synchronized (this) {
      // Don't do anything if the size hasn't actually changed
      if (maxLength == newMaxLength) {
        return;
      }

      boolean downSize = newMaxLength < maxLength;

      // Growing only raises the limit; existing entries are kept and the queue fills up to the new
      // size on later adds.
      maxLength = newMaxLength;

      // On shrink the oldest entries go first, e.g. 10 entries cut to a limit of 4 removes the
      // first 6.
      if (downSize && size() > maxLength) {
        while (size() > maxLength) {
          removeFirst();
        }
      }
    }
    FusionReactor.debug("Queue resize complete - maxLength: " + maxLength + ", Backing size: " + size());
  }

}
