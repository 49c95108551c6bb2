/*
 * A recursive value node: nested TSVariable lists hold object fields, collection items or array
 * items, and TSMapEntry pairs hold map contents.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader;

import java.util.List;

public class TSVariable {

    public String name;
    public String hash;
    public Integer id;
    public String value;
    public String type;
    public List<TSVariable> fields;
    public List<TSVariable> collection;
    public List<TSVariable> array;
    public Integer size;
    public List<TSMapEntry> map;

    @Override
    public String toString() {
        // Prints only the id and the name, so id 3 and name x give var:3:x.
        return "var:" + id + ":" + name;
    }
}
