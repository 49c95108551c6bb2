package com.valbevan.fusionreactor.plugin.template.sections.tree;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table whose rows form a tree.
 * <p>
 * Data: {"columns": [...], "roots": [...], "expandable", "expanded" (whether nodes start open), "clickableNames",
 * "height" (pixels, when fixed)}.
 */
public class TreeTableSection extends Section {

    private final List<TreeTableCell> columns;
    private final List<TreeTableNode> roots = new ArrayList<TreeTableNode>();
    private boolean expandable;
    private boolean initialStateExpanded = true;
    private boolean clickableNodeNames;
    private int height = -1;

    /**
     * @param columns the column headers, with their widths
     */
    public TreeTableSection(String id, String title, List<TreeTableCell> columns) {
        super(id, "treetable", title);
        this.columns = columns == null ? new ArrayList<TreeTableCell>() : columns;
    }

    public void addRoot(TreeTableNode root) {
        roots.add(root);
    }

    /**
     * Adds a root node with the given cells.
     *
     * @return the node
     */
    public TreeTableNode createRoot(List<TreeTableCell> values) {
        TreeTableNode root = new TreeTableNode(values);
        roots.add(root);
        return root;
    }

    public List<TreeTableNode> getRoots() {
        return roots;
    }

    /**
     * @param expandable whether nodes can be opened and closed
     */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    /**
     * @param expanded whether nodes start open
     */
    public void setInitialStateExpanded(boolean expanded) {
        this.initialStateExpanded = expanded;
    }

    /**
     * @param clickable whether clicking a node's name opens or closes it
     */
    public void setClickableNodeNames(boolean clickable) {
        this.clickableNodeNames = clickable;
    }

    /**
     * Fixes the height of the table, in pixels; it then scrolls.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("columns", columns);
        data.put("roots", roots);
        data.put("expandable", expandable);
        data.put("expanded", initialStateExpanded);
        data.put("clickableNames", clickableNodeNames);
        if (height >= 0) {
            data.put("height", height);
        }
        return data;
    }
}
