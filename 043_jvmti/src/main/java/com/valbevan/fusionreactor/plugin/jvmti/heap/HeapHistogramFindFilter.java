/*
 * Returns true whenever the optional wrapped filter does. Otherwise it returns false only when the
 * display name contains toFind, case-sensitively. For example, with toFind "Map", a name displayed
 * as "HashMap" gives false and "Foo" gives true.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.plugin.jvmti.impl.NamingUtils;

public class HeapHistogramFindFilter implements IHeapHistogramClassnameFilter {
  private final IHeapHistogramClassnameFilter filter;
  private final String toFind;

  public HeapHistogramFindFilter(IHeapHistogramClassnameFilter filter, String toFind) {
    this.filter = filter;
    if (toFind == null) {
      throw new IllegalArgumentException("toFind is null");
    }
    this.toFind = toFind;
  }

  public boolean filter(String classname) {
    if (filter != null) {
      if (filter.filter(classname)) {
        return true;
      }
    }
    String display = NamingUtils.internalToDisplay(classname);
    if (display.contains(toFind)) {
      return false;
    } else {
      return true;
    }
  }
}
