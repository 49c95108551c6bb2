/*
 * Finds the lowest code position whose line table entry maps to the target line, fed through
 * lineNumber callbacks. getLocation returns -1 until some entry has matched.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public class LineNumberToPosition implements ILineNumberListener {

    private long location = -1;

    private final int lineNumber;

    public LineNumberToPosition(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    @Override
    public void lineNumber(long location, int lineNumber) {
        if (this.lineNumber == lineNumber) {
            // several entries with the same line number means use the lowest location
            if (this.location == -1) {
                this.location = location;
            } else {
                // Entries for the target line at positions 40 and then 8 leave 8.
                this.location = Math.min(this.location, location);
            }
        }
    }

    public long getLocation() {
        return location;
    }
}
