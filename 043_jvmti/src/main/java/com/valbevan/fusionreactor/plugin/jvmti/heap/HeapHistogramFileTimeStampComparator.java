/*
 * Orders snapshot files by last-modified time. Ascending order, the default, puts the oldest
 * first, which HeapHistogramDir.generate relies on before trimming.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

public class HeapHistogramFileTimeStampComparator implements Comparator<HeapHistogramFile> {
  private final boolean asc;

  public HeapHistogramFileTimeStampComparator() {
    this(true);
  }

  public HeapHistogramFileTimeStampComparator(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int compare(HeapHistogramFile o1, HeapHistogramFile o2) {
    if (asc) {
      return LongUtils.compare(o1.getLastModified(), o2.getLastModified());
    } else {
      return LongUtils.compare(o2.getLastModified(), o1.getLastModified());
    }
  }

}
