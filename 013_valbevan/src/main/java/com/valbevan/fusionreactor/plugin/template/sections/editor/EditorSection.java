package com.valbevan.fusionreactor.plugin.template.sections.editor;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A source code editor or viewer with line numbers, gutter marks ({@link Breakpoint}s) and highlighted ranges
 * ({@link Marker}s).
 * <p>
 * Data: {"content", "fileType" (the language, e.g. "java", "groovy", "text"), "readOnly", "minLines", "maxLines",
 * "showGutter", "showLineNumbers", "highlightActiveLine", "highlightGutterLine", "scrollToLine", "gutterValues"
 * (line numbers shown in place of the editor's own: editor line to shown line), "gutterClick" ({"function",
 * "data"}), "breakpoints", "markers"}. Null line limits mean the editor grows with its content.
 */
public class EditorSection extends Section {

    private final String content;
    private final String fileType;
    private boolean readOnly;
    private Integer minLines = 10;
    private Integer maxLines = 40;
    private boolean showGutter = true;
    private boolean showLineNumbers = true;
    private boolean highlightActiveLine = true;
    private boolean highlightGutterLine = true;
    private Integer scrollToLine;
    private Map<Integer, Integer> gutterValues;
    private String gutterClickFunction;
    private Map<String, Object> gutterClickData;
    private final List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();
    private final List<Marker> markers = new ArrayList<Marker>();

    /**
     * @param content  the text shown
     * @param fileType the language of the text, e.g. "java"
     */
    public EditorSection(String id, String title, String content, String fileType) {
        super(id, "editor", title);
        this.content = content;
        this.fileType = fileType;
    }

    public String getContent() {
        return content;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * @param minLines the least lines shown, or null for no limit
     */
    public void setMinLines(Integer minLines) {
        this.minLines = minLines;
    }

    /**
     * @param maxLines the most lines shown before scrolling, or null for no limit
     */
    public void setMaxLines(Integer maxLines) {
        this.maxLines = maxLines;
    }

    public void setShowGutter(boolean showGutter) {
        this.showGutter = showGutter;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
    }

    public void setHighlightActiveLine(boolean highlightActiveLine) {
        this.highlightActiveLine = highlightActiveLine;
    }

    public void setHighlightGutterLine(boolean highlightGutterLine) {
        this.highlightGutterLine = highlightGutterLine;
    }

    /**
     * @param line the line (counting from one) scrolled into view, or null
     */
    public void setScrollToLine(Integer line) {
        this.scrollToLine = line;
    }

    /**
     * @param gutterValues the line numbers shown in the gutter in place of the editor's own: editor line (from one)
     *                     to the number shown
     */
    public void setGutterValues(Map<Integer, Integer> gutterValues) {
        this.gutterValues = gutterValues;
    }

    /**
     * Sets the client-side function called, with the line and the gutter click data, when the gutter is clicked.
     */
    public void setGutterClickFunction(String function) {
        this.gutterClickFunction = function;
    }

    public void setGutterClickData(Map<String, Object> data) {
        this.gutterClickData = data;
    }

    public void addBreakpoint(Breakpoint breakpoint) {
        breakpoints.add(breakpoint);
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("content", content);
        data.put("fileType", fileType);
        data.put("readOnly", readOnly);
        data.put("minLines", minLines);
        data.put("maxLines", maxLines);
        data.put("showGutter", showGutter);
        data.put("showLineNumbers", showLineNumbers);
        data.put("highlightActiveLine", highlightActiveLine);
        data.put("highlightGutterLine", highlightGutterLine);
        if (scrollToLine != null) {
            data.put("scrollToLine", scrollToLine);
        }
        if (gutterValues != null) {
            data.put("gutterValues", gutterValues);
        }
        if (gutterClickFunction != null) {
            Map<String, Object> click = new LinkedHashMap<String, Object>();
            click.put("function", gutterClickFunction);
            click.put("data", gutterClickData);
            data.put("gutterClick", click);
        }
        data.put("breakpoints", breakpoints);
        data.put("markers", markers);
        return data;
    }
}
