package com.valbevan.fusionreactor.plugin.template.builder;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

/**
 * Builds a table row cell by cell.
 */
public class RowBuilder {

    private final Row row;

    /**
     * Builds a new row without id.
     */
    public RowBuilder() {
        this(new Row((String) null));
    }

    /**
     * Adds to the given row.
     */
    public RowBuilder(Row row) {
        this.row = row;
    }

    /**
     * Adds a cell with the given (HTML) value.
     *
     * @return the cell
     */
    public Cell addCell(String value) {
        return row.addCell(new Cell(value));
    }

    /**
     * Adds a cell with the given value and a line of extra text under it.
     *
     * @return the cell
     */
    public Cell addCell(String value, String extra) {
        Cell cell = addCell(value);
        if (extra != null) {
            cell.addExtra(extra);
        }
        return cell;
    }

    /**
     * Adds a cell with the given value and lines of extra text under it.
     *
     * @return the cell
     */
    public Cell addCell(String value, String[] extras) {
        Cell cell = addCell(value);
        if (extras != null) {
            for (String extra : extras) {
                cell.addExtra(extra);
            }
        }
        return cell;
    }

    /**
     * Adds a cell with the given value and CSS classes spanning the given number of columns.
     *
     * @return the cell
     */
    public Cell addCell(String value, String className, int colspan) {
        Cell cell = new Cell(value, className);
        cell.setColspan(colspan);
        return row.addCell(cell);
    }

    public Cell addCell(Cell cell) {
        return row.addCell(cell);
    }

    /**
     * Adds a button shown at the end of the row.
     */
    public void addAction(IControl action) {
        row.addAction(action);
    }

    /**
     * Adds a button linking to the given URL at the end of the row.
     */
    public ButtonControl addAction(String id, String label, IControl.Icon icon, String url) {
        ButtonControl button = new ButtonControl(id, label, url, icon);
        row.addAction(button);
        return button;
    }

    public void setRowClass(String rowClass) {
        row.setRowClass(rowClass);
    }

    /**
     * Sets the CSS classes of every cell added so far.
     */
    public void setCellClasses(String className) {
        for (Cell cell : row.getCells()) {
            cell.setClassName(className);
        }
    }

    public Row getRow() {
        return row;
    }
}
