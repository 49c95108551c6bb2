/*
 * Orders snapshot files by length through LongUtils.compare. The no-argument constructor is
 * ascending, and descending order swaps the arguments.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class HeapHistogramFileSizeComparator implements Comparator<HeapHistogramFile> {
  private final boolean asc;

  public HeapHistogramFileSizeComparator() {
    this(true);
  }

  public HeapHistogramFileSizeComparator(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int compare(HeapHistogramFile o1, HeapHistogramFile o2) {
    if (asc) {
      return LongUtils.compare(o1.getSize(), o2.getSize());
    } else {
      return LongUtils.compare(o2.getSize(), o1.getSize());
    }
  }

}
