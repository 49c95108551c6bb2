/*
 * Reads one thread snapshot stored as JSON and exposes its id, timestamp, source, stack trace and
 * per-frame variables. load() parses the file on first use and caches the resulting TSFile, so
 * later accessors read the same objects. getVariables rebuilds the variables of one frame. A
 * variable that carries only an id, with a null type, is completed from the fuller copy with the
 * same id found in frames 0 through the requested one. seeVariable and its add helpers first index
 * every variable by id, then merge fills in the references.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSFile;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSMapEntry;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSStackFrame;
import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.reader.TSVariable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ThreadSnapshotFile {

    private static final Boolean COMPRESSION_ENABLED = Boolean.parseBoolean(System.getProperty("fr.jvmti.es.json.compress", "true"));
    private final File file;
    private TSFile cache = null;

    public ThreadSnapshotFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    protected void delete() {

    }

    public String getId() throws IOException {
        TSFile ts = load();
        return ts.id;
    }

    public long getTimestamp() throws IOException {
        TSFile ts = load();
        return ts.ts;
    }

    public Map getSource() throws IOException {
        TSFile ts = load();
        return ts.source;
    }

    /**
     * Throws IllegalArgumentException when stackFrameDepth is not below the frame count. A frame
     * with no variable list counts as having none.
     */
    public boolean hasVariables(int stackFrameDepth) throws IOException {
        TSFile ts = load();
        int size = ts.stacktrace.size();
        if (stackFrameDepth >= size) throw new IllegalArgumentException("stackFrameDepth is greater than the number of stack frames");

        TSStackFrame frame = ts.stacktrace.get(stackFrameDepth);
        List<TSVariable> vars = frame.variables;
        if (vars != null) {
            return !vars.isEmpty();
        }
        return false;
    }

    public List<TSVariable> getVariables(int stackFrameDepth) throws IOException {
        TSFile ts = load();
        int size = ts.stacktrace.size();
        if (stackFrameDepth >= size) throw new IllegalArgumentException("stackFrameDepth is greater than the number of stack frames");

        // Keyed by variable id; the first copy reached for each id is the one kept.
        Map<Integer, TSVariable> seen = new HashMap<Integer, TSVariable>();

        // insert all
        for (int i = 0; i <= stackFrameDepth; i++) {
            TSStackFrame frame = ts.stacktrace.get(i);
            List<TSVariable> vars = frame.variables;
            if (vars != null) {
                for (TSVariable var : vars) {
                    seeVariable(seen, var);
                }
            }
        }

        // Holds the ids on the current merge path, so a variable that contains itself, directly or
        // through its children, is not walked again.
        Stack<Integer> stack = new Stack<Integer>();
        // just replace last frame
        TSStackFrame frame = ts.stacktrace.get(stackFrameDepth);
        List<TSVariable> vars = frame.variables;
        if (vars != null) {
            for (TSVariable var : vars) {
                merge(stack, seen, var);
            }
        }

        // The returned list belongs to the cached TSFile and was completed in place, so later
        // calls see the merged values. It is null when the frame has no variables.
        return vars;
    }

    /**
     * Copies type, children, hash, size and value from the indexed copy into a reference, then
     * recurses into array and collection entries, map keys and values, and fields. An id already
     * on the path is skipped. Throws IllegalStateException when a reference has no indexed copy.
     */
    protected void merge(Stack<Integer> stack, Map<Integer, TSVariable> seen, TSVariable var) {
        if (var == null) return;
        int id = var.id;
        if (stack.contains(id)) return;

        if (var.type == null) { // need to merge
            TSVariable existing = seen.get(id);
            if (existing == null) throw new IllegalStateException(id + " was not seen");
            var.type = existing.type;
            var.array = existing.array;
            var.collection = existing.collection;
            var.map = existing.map;
            var.fields = existing.fields;
            var.hash = existing.hash;
            var.size = existing.size;
            var.value = existing.value;
        }
        stack.push(id);
        List<TSVariable> array = var.array;
        if (array != null) {
            for (TSVariable entry : array) {
                merge(stack, seen, entry);
            }
        }
        List<TSVariable> collection = var.collection;
        if (collection != null) {
            for (TSVariable entry : collection) {
                merge(stack, seen, entry);
            }
        }
        List<TSMapEntry> entries = var.map;
        if (entries != null) {
            for (TSMapEntry entry : entries) {
                merge(stack, seen, entry.key);
                merge(stack, seen, entry.value);
            }
        }
        List<TSVariable> fields = var.fields;
        if (fields != null) {
            for (TSVariable field : fields) {
                merge(stack, seen, field);
            }
        }
        stack.pop();
    }

    /**
     * Records a variable, then its fields, map entries, collection and array, depth first. An id
     * already in the map stops the walk there, which also ends cycles.
     */
    protected void seeVariable(Map<Integer, TSVariable> seen, TSVariable var) {
        if (var == null) return;
        int id = var.id;
        TSVariable existing = seen.get(id);
        if (existing == null) {
            seen.put(id, var);
            addFields(seen, var);
            addMap(seen, var);
            addCollection(seen, var);
            addArray(seen, var);
        }
    }

    protected void addArray(Map<Integer, TSVariable> seen, TSVariable var) {
        List<TSVariable> array = var.array;
        if (array != null) {
            for (TSVariable entry : array) {
                seeVariable(seen, entry);
            }
        }
    }

    protected void addCollection(Map<Integer, TSVariable> seen, TSVariable var) {
        List<TSVariable> collection = var.collection;
        if (collection != null) {
            for (TSVariable entry : collection) {
                seeVariable(seen, entry);
            }
        }
    }

    protected void addMap(Map<Integer, TSVariable> seen, TSVariable var) {
        List<TSMapEntry> entries = var.map;
        if (entries != null) {
            for (TSMapEntry entry : entries) {
                seeVariable(seen, entry.key);
                seeVariable(seen, entry.value);
            }
        }
    }

    protected void addFields(Map<Integer, TSVariable> seen, TSVariable var) {
        List<TSVariable> fields = var.fields;
        if (fields != null) {
            for (TSVariable field : fields) {
                seeVariable(seen, field);
            }
        }
    }

    public StackTraceElement[] getStackTrace() throws IOException {
        TSFile ts = load();
        int size = ts.stacktrace.size();
        StackTraceElement[] trace = new StackTraceElement[size];
        for (int i = 0; i < size; i++) {
            TSStackFrame frame = ts.stacktrace.get(i);
            // Frames without a file name get a null file and line -1, so the element reports an
            // unknown source.
            if (frame.filename != null) {
                trace[i] = new StackTraceElement(frame.classname, frame.methodname, frame.filename, frame.linenumber);
            } else {
                trace[i] = new StackTraceElement(frame.classname, frame.methodname, null, -1);
            }
        }
        return trace;
    }

    /**
     * Parses at most once per instance when parsing succeeds. A failed parse leaves the cache
     * null, so the next call tries again.
     */
    public TSFile load() throws IOException {
        if (cache == null) {
            cache = load(TSFile.class);
        }
        return cache;
    }

    /**
     * Retries the parse once after an IOException; a second failure propagates. The result is not
     * cached here, only by load().
     */
    public <T> T load(Class<T> type) throws IOException {
        try {
            JsonParser parser = newJsonParser(file);
            try {
                return parser.readValueAs(type);
            } finally {
                parser.close();
            }
        } catch (IOException io) {
            // retry once
            JsonParser parser = newJsonParser(file);
            try {
                return parser.readValueAs(type);
            } finally {
                parser.close();
            }
        }
    }

    public static JsonParser newJsonParser(File jsonFile) throws IOException {
        JsonFactory jsonF = new JsonFactory();
        // readValueAs needs a codec on the parser; without the ObjectMapper it throws
        // IllegalStateException.
        jsonF.setCodec(new ObjectMapper());
        return jsonF.createParser(jsonFile);
    }

    /**
     * This accessor and the two below read file metadata directly and never parse the JSON.
     */
    String getName() {
        return file.getName();
    }

    long getLastModified() {
        return file.lastModified();
    }

    long getSize() {
        return file.length();
    }

}
