/*
 * Sorts diff entries by applying a HeapHistogramEntry comparator to their left entries when left
 * is true, or to their right entries otherwise.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.util.Comparator;

public class HeapHistogramDiffEntryComparator implements Comparator<HeapHistogramDiffEntry> {
  private final boolean left;
  private final Comparator<HeapHistogramEntry> worker;

  public HeapHistogramDiffEntryComparator(boolean left, Comparator<HeapHistogramEntry> worker) {
    this.left = left;
    this.worker = worker;
  }

  @Override
  public int compare(HeapHistogramDiffEntry o1, HeapHistogramDiffEntry o2) {
    if (left) {
      return worker.compare(o1.getLeft(), o2.getLeft());
    } else {
      return worker.compare(o1.getRight(), o2.getRight());
    }
  }

}
