/*
 * Holds the left and right entries for one class; both must be non-null.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

public final class HeapHistogramDiffEntry {
  private final HeapHistogramEntry right;
  private final HeapHistogramEntry left;

  public HeapHistogramDiffEntry(HeapHistogramEntry left, HeapHistogramEntry right) {
    if (left == null) throw new NullPointerException("left is null");
    if (right == null) throw new NullPointerException("right is null");
    this.left = left;
    this.right = right;
  }

  public HeapHistogramEntry getLeft() {
    return left;
  }

  public HeapHistogramEntry getRight() {
    return right;
  }

  /**
   * Deltas are right minus left, so growth is positive: counts of 3 on the left and 5 on the right
   * give +2.
   */
  public long getCountDelta() {
    return right.getCount() - left.getCount();
  }

  public long getSizeDelta() {
    return right.getSize() - left.getSize();
  }

  @Override
  public String toString() {
    // Format is left, "->", right, "=", then the size delta and the count delta separated by a
    // space.
    return left + "->" + right + "=" + (getSizeDelta() + " " + getCountDelta());
  }
}
