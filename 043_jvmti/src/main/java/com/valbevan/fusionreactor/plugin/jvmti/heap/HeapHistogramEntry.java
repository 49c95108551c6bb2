/*
 * Immutable class name, instance count and size taken from one histogram line.
 */
package com.valbevan.fusionreactor.plugin.jvmti.heap;

import com.valbevan.fusionreactor.plugin.jvmti.impl.NamingUtils;

public class HeapHistogramEntry {
  private final String classname;
  private final long count;
  private final long size;

  public HeapHistogramEntry(String classname, long count, long size) {
    this.classname = classname;
    this.count = count;
    this.size = size;
  }

  public String getClassname() {
    // Converted through NamingUtils on every call, whereas toString prints the stored name
    // unconverted.
    return NamingUtils.internalToDisplay(classname);
  }

  public long getCount() {
    return count;
  }

  public long getSize() {
    return size;
  }

  @Override
  public String toString() {
    return classname + ":" + count + ":" + size;
  }
}
