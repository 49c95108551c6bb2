package com.valbevan.fusionreactor.plugin.jvmti.smap;

/**
 * One line of an SMAP line section,
 * {@code InputStartLine#LineFileID,RepeatCount:OutputStartLine,OutputLineIncrement}: the input
 * lines {@code inputStartLine .. inputStartLine + repeatCount - 1} of file {@code fileId} map,
 * each in turn, to {@code outputLineIncrement} output lines starting at {@code outputStartLine}.
 */
public class LineSectionEntry {

    private final int inputStartLine;
    private final int fileId;
    private final int repeatCount;
    private final int outputStartLine;
    private final int outputLineIncrement;

    public LineSectionEntry(int inputStartLine, int fileId, int repeatCount, int outputStartLine,
            int outputLineIncrement) {
        this.inputStartLine = inputStartLine;
        this.fileId = fileId;
        this.repeatCount = repeatCount;
        this.outputStartLine = outputStartLine;
        this.outputLineIncrement = outputLineIncrement;
    }

    public int getInputStartLine() {
        return inputStartLine;
    }

    public int getFileId() {
        return fileId;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getOutputStartLine() {
        return outputStartLine;
    }

    public int getOutputLineIncrement() {
        return outputLineIncrement;
    }

    /**
     * True when the input line falls in this entry's input range.
     */
    public boolean containsInputLine(int inputLine) {
        return inputLine >= inputStartLine && inputLine < inputStartLine + repeatCount;
    }

    /**
     * The output lines one input line maps to, or null when the input line is outside this entry.
     * An increment of 0 maps every input line to the output start line.
     */
    public SourceMapLineStartEnd mapInputLine(int inputLine) {
        if (!containsInputLine(inputLine)) {
            return null;
        }
        int start = outputStartLine + (inputLine - inputStartLine) * outputLineIncrement;
        int end = outputLineIncrement > 0 ? start + outputLineIncrement - 1 : start;
        return new SourceMapLineStartEnd(start, end);
    }

    /**
     * The input line an output line comes from, or -1 when the output line is outside this entry.
     */
    public int lookupOutputLine(int outputLine) {
        if (outputLineIncrement == 0) {
            return outputLine == outputStartLine ? inputStartLine : -1;
        }
        if (outputLine < outputStartLine) {
            return -1;
        }
        int index = (outputLine - outputStartLine) / outputLineIncrement;
        if (index >= repeatCount) {
            return -1;
        }
        return inputStartLine + index;
    }

    @Override
    public String toString() {
        return inputStartLine + "#" + fileId + "," + repeatCount + ":" + outputStartLine + "," + outputLineIncrement;
    }
}
