/*
 * Orders diff entries by count delta through LongUtils.compare. Descending order swaps the two
 * arguments instead of negating the result.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class HeapHistogramDiffEntryCountComparator implements Comparator<HeapHistogramDiffEntry> {

  private final boolean asc;

  public HeapHistogramDiffEntryCountComparator(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int compare(HeapHistogramDiffEntry o1, HeapHistogramDiffEntry o2) {
    if (asc) {
      return LongUtils.compare(o1.getCountDelta(), o2.getCountDelta());
    } else {
      return LongUtils.compare(o2.getCountDelta(), o1.getCountDelta());
    }
  }

}
