package com.valbevan.fusionreactor.plugin.template.sections.editor;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A highlighted range of editor text, e.g. the line a thread is paused at. Rows and columns count from zero.
 * JSON: {"startRow", "startColumn", "endRow", "endColumn", "class", "fullLine", "inFront"}.
 */
public class Marker implements IJson {

    private final int startRow;
    private final int startColumn;
    private final int endRow;
    private final int endColumn;
    private final String className;
    private final boolean fullLine;
    private final boolean inFront;

    /**
     * @param className the CSS classes of the highlight
     * @param fullLine  whether whole lines are highlighted rather than just the text range
     * @param inFront   whether the highlight is drawn over the text rather than behind it
     */
    public Marker(int startRow, int startColumn, int endRow, int endColumn, String className, boolean fullLine,
                  boolean inFront) {
        this.startRow = startRow;
        this.startColumn = startColumn;
        this.endRow = endRow;
        this.endColumn = endColumn;
        this.className = className;
        this.fullLine = fullLine;
        this.inFront = inFront;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public String getClassName() {
        return className;
    }

    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("startRow", startRow);
        json.put("startColumn", startColumn);
        json.put("endRow", endRow);
        json.put("endColumn", endColumn);
        json.put("class", className);
        json.put("fullLine", fullLine);
        json.put("inFront", inFront);
        return SerializeJson.serialize(json).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
