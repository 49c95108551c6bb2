package com.valbevan.fusionreactor.plugin.template.sections.columns;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Two columns of sections side by side. The ratio is the left column's share of the width, in percent.
 * Data: {"ratio": n, "left": [...], "right": [...]}.
 */
public class ColumnSection extends Section {

    private final List<Section> left = new ArrayList<Section>();
    private final List<Section> right = new ArrayList<Section>();
    private int ratio = 50;

    public ColumnSection(String id, String title) {
        super(id, "columns", title);
    }

    public void addLeftSection(Section section) {
        left.add(section);
    }

    public void addRightSection(Section section) {
        right.add(section);
    }

    public List<Section> getLeftSections() {
        return left;
    }

    public List<Section> getRightSections() {
        return right;
    }

    /**
     * @param ratio the left column's share of the width, in percent
     */
    public void setRatio(int ratio) {
        this.ratio = Math.max(0, Math.min(100, ratio));
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("ratio", ratio);
        data.put("left", left);
        data.put("right", right);
        return data;
    }
}
