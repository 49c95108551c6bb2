package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of a collapsible table, one whose rows can be opened to show further rows.
 */
public class Collapsible {

    private Collapsible() {
    }

    /**
     * A row that always shows its main cells and, when opened, its extra rows (more values about the same entry,
     * in the same columns) and its sub rows (entries belonging to it, e.g. the transactions of an application).
     * JSON adds "extraRows" (arrays of cell values) and "subRows" to those of {@link Row}.
     */
    public static class CollapsibleRow extends Row {

        private final List<String[]> extraRows = new ArrayList<String[]>();
        private final List<CollapsibleRow> subRows = new ArrayList<CollapsibleRow>();

        public CollapsibleRow(String[] values) {
            super(values, null);
        }

        public void addExtraRow(String[] values) {
            extraRows.add(values);
        }

        public void addSubRow(CollapsibleRow row) {
            subRows.add(row);
        }

        public List<String[]> getExtraRows() {
            return extraRows;
        }

        public List<CollapsibleRow> getSubRows() {
            return subRows;
        }

        @Override
        protected Map<String, Object> getJsonObject() {
            Map<String, Object> json = super.getJsonObject();
            if (!extraRows.isEmpty()) {
                json.put("extraRows", extraRows);
            }
            if (!subRows.isEmpty()) {
                json.put("subRows", subRows);
            }
            return json;
        }
    }
}
