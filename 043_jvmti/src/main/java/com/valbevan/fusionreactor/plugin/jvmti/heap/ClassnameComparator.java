/*
 * Orders histogram entries by display class name in String.compareTo order. When asc is false, the
 * order is reversed by negating the result.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.util.Comparator;

public class ClassnameComparator implements Comparator<HeapHistogramEntry> {

  private final boolean asc;

  public ClassnameComparator(boolean asc) {
    this.asc = asc;
  }

  @Override
  public int compare(HeapHistogramEntry o1, HeapHistogramEntry o2) {
    int rtn = o1.getClassname().compareTo(o2.getClassname());
    if (asc) {
      return rtn;
    } else {
      return rtn * -1;
    }
  }
}
