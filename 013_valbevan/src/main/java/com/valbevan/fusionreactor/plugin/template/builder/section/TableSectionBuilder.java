package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.Comparator;

/**
 * Fills a {@link TableSection}.
 */
public class TableSectionBuilder {

    private final TableSection section;

    /**
     * Builds a new table without title.
     */
    public TableSectionBuilder(String id) {
        this(new TableSection(id, ""));
    }

    public TableSectionBuilder(TableSection section) {
        this.section = section;
    }

    public TableSection getSection() {
        return section;
    }

    /**
     * Sets the column headers and widths (percentages of the table width).
     */
    public void setHeaders(String[] headers, double[] widths) {
        section.setColumnProperties(headers, widths);
    }

    /**
     * Adds an empty row to fill through the returned builder.
     */
    public RowBuilder addRow() {
        return addRow(new Row((String) null));
    }

    /**
     * Adds an empty row with the given id to fill through the returned builder.
     */
    public RowBuilder addRow(String id) {
        return addRow(new Row(id));
    }

    /**
     * Adds a row of the given cell values, e.g. a name and a value.
     */
    public RowBuilder addRow(String... values) {
        return addRow(new Row(values));
    }

    /**
     * Adds a row of the given cell values with the given CSS classes.
     */
    public RowBuilder addRow(String[] values, String rowClass) {
        return addRow(new Row(values, rowClass));
    }

    public RowBuilder addRow(String id, String[] values) {
        return addRow(new Row(id, values, null));
    }

    public RowBuilder addRow(String id, String rowClass, String[] values) {
        return addRow(new Row(id, values, rowClass));
    }

    public RowBuilder addRow(Row row) {
        section.addRowToTable(row);
        return new RowBuilder(row);
    }

    public int getRowCount() {
        return section.getRowCount();
    }

    /**
     * Adds a button to the table's top bar.
     */
    public ButtonControl addTopButton(String id, String label, String url) {
        ButtonControl button = new ButtonControl(id, label, url);
        section.addTopControl(button);
        return button;
    }

    /**
     * Adds a button below the table.
     */
    public ButtonControl addBottomButton(String id, String label, String url) {
        ButtonControl button = new ButtonControl(id, label, url);
        section.addBottomControl(button);
        return button;
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setAsUpdatable(boolean updatable) {
        section.setUpdatable(updatable);
    }

    public void setClass(String className) {
        section.setClass(className);
    }

    public void setEmptyMessage(String message) {
        section.setEmptyMessage(message);
    }

    public void setOrderable(boolean orderable, String url) {
        section.setOrderable(orderable, url);
    }

    public void setOrderByColumn(int column) {
        section.setOrderByColumn(column);
    }

    public void setAscending(boolean ascending) {
        section.setAscending(ascending);
    }

    public void invertCaret(boolean invert) {
        section.setInvertCaret(invert);
    }

    public void setLimit(int limit) {
        section.setLimit(limit);
    }

    /**
     * Sets a row shown under all others, e.g. totals.
     */
    public void setTableFooter(Row footer) {
        section.setFooter(footer);
    }

    /**
     * Sets a row of the given cell values shown under all others.
     */
    public void setTableFooter(String[] values) {
        section.setFooter(new Row(values, null));
    }

    public void sortTable(Comparator<? super Row> comparator) {
        section.sortTable(comparator);
    }
}
