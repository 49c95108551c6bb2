/*
 * Holds one map entry whose key and value are both TSVariable nodes.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader;

public class TSMapEntry {

    public TSVariable key;
    public TSVariable value;
}
