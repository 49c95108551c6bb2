/*
 * Receives a heap histogram as three arrays: names, counts and sizes.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IHeapHistogramListener {
    public void instance(String[] names, long[] counts, long[] sizes);
}
