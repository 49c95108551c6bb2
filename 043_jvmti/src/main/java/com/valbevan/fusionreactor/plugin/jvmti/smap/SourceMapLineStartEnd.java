package com.valbevan.fusionreactor.plugin.jvmti.smap;

/**
 * A range of generated (output) lines, both ends included, that one source line maps to.
 */
public class SourceMapLineStartEnd {

    private final int start;
    private final int end;

    public SourceMapLineStartEnd(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return start + "-" + end;
    }
}
