/*
 * Pairs the entries of two histograms by display class name. A side that lacks a class gets a
 * zero-count, zero-size entry.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeapHistogramDiff {

  public static List<HeapHistogramDiffEntry> diff(List<HeapHistogramEntry> leftList, List<HeapHistogramEntry> rightList) {
    Map<String, HeapHistogramEntry> leftMap = HeapHistogramFile.toMap(leftList);
    Map<String, HeapHistogramEntry> rightMap = HeapHistogramFile.toMap(rightList);

    List<HeapHistogramDiffEntry> diff = new ArrayList<HeapHistogramDiffEntry>();
    // Each matched right entry is removed, so rightMap ends with only right-only classes for the
    // second loop. Pairs whose counts are both zero are skipped. For example, Foo with count 3 on
    // the left only becomes (Foo:3, Foo:0:0). Output order follows HashMap iteration, not the
    // input lists.
    for (String classname : leftMap.keySet()) {
      HeapHistogramEntry left = leftMap.get(classname);
      HeapHistogramEntry right = rightMap.remove(classname);
      if (right == null) {
        if (left.getCount() == 0) {
          continue;
        }
        diff.add(new HeapHistogramDiffEntry(left, new HeapHistogramEntry(left.getClassname(), 0, 0)));
      } else {
        if ((left.getCount() == 0) && (right.getCount() == 0)) {
          continue;
        }
        diff.add(new HeapHistogramDiffEntry(left, right));
      }
    }

    for (String classname : rightMap.keySet()) {
      HeapHistogramEntry right = rightMap.get(classname);
      if (right.getCount() == 0) {
        continue;
      }
      diff.add(new HeapHistogramDiffEntry(new HeapHistogramEntry(right.getClassname(), 0, 0), right));
    }

    return diff;
  }

}
