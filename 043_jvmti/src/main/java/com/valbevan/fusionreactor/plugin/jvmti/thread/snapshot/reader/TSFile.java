/*
 * Public-field holder pairing an id, a timestamp and a raw source map with a list of TSStackFrame
 * entries.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader;

import java.util.List;
import java.util.Map;

public class TSFile {

    public String id;
    public Long ts;
    public Map source;
    public List<TSStackFrame> stacktrace;
}
