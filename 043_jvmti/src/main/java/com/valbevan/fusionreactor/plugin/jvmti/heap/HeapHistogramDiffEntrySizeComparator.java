/*
 * Orders diff entries by size delta through LongUtils.compare. Descending order swaps the two
 * arguments instead of negating the result.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class HeapHistogramDiffEntrySizeComparator implements Comparator<HeapHistogramDiffEntry> {

  private final boolean asc;

  public HeapHistogramDiffEntrySizeComparator(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int compare(HeapHistogramDiffEntry o1, HeapHistogramDiffEntry o2) {
    if (asc) {
      return LongUtils.compare(o1.getSizeDelta(), o2.getSizeDelta());
    } else {
      return LongUtils.compare(o2.getSizeDelta(), o1.getSizeDelta());
    }
  }

}
