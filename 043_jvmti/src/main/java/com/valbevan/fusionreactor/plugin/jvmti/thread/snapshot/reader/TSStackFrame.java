/*
 * Public-field record of one stack frame's class, file, line, method and depth, together with its
 * list of TSVariable entries.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader;

import java.util.List;

public class TSStackFrame {

    public String classname;
    public String filename;
    public Integer linenumber;
    public String methodname;
    public Integer depth;
    public List<TSVariable> variables;
}
