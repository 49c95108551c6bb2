package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table: column headers with their widths (percentages of the table width), rows, an optional footer row and
 * the message shown when there are no rows.
 * <p>
 * An orderable table links its column headers to its page with the parameter "order_" + the table id, whose value
 * names the column(s) to sort by and the direction: the column indexes separated by commas, then ":asc" or
 * ":desc", e.g. "2:desc". The page reads the parameter with {@link #decodeIndexes(String)} and
 * {@link #decodeAscending(String)}, sorts the rows, and tells the table the column and direction shown.
 * <p>
 * The JSON of the section is built by {@link #buildDataSection()}; its data holds "headers", "widths", "rows",
 * "footer", "orderable", "orderUrl", "orderParameter", "orderBy", "ascending", "invertCaret", "limit", "striped",
 * "hover", "wide" and "total" (the number of rows before the limit). "empty" (the message for no rows) is a key
 * of the section itself.
 */
public class TableSection extends Section {

    /**
     * The prefix of the request parameter an orderable table's sort order is sent in.
     */
    public static final String ORDER_PARAMETER_PREFIX = "order_";

    private String[] headers = new String[0];
    private double[] widths = new double[0];
    protected final List<Row> rows = new ArrayList<Row>();
    private Row footer;
    private String emptyMessage;
    private boolean orderable;
    private String orderUrl;
    private int orderByColumn = -1;
    private boolean ascending = true;
    private boolean invertCaret;
    private int limit = -1;
    private boolean striped = true;
    private boolean hover = true;
    private boolean wide;

    public TableSection(String id, String title) {
        this(id, "table", title);
    }

    public TableSection(String id, String type, String title) {
        super(id, type, title);
    }

    /**
     * Sets the column headers and widths, the widths being percentages of the table width.
     */
    public void setColumnProperties(String[] headers, double[] widths) {
        this.headers = headers == null ? new String[0] : headers;
        this.widths = widths == null ? new double[0] : widths;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void addRowToTable(Row row) {
        rows.add(row);
    }

    public Row[] getRows() {
        return rows.toArray(new Row[rows.size()]);
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Sorts the rows added so far.
     */
    public void sortTable(Comparator<? super Row> comparator) {
        Collections.sort(rows, comparator);
    }

    public void setFooter(Row footer) {
        this.footer = footer;
    }

    /**
     * Sets the message shown when the table has no rows.
     */
    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    /**
     * @param orderable whether the column headers sort the table
     * @param url       the link to the page, to which the order parameter is appended
     */
    public void setOrderable(boolean orderable, String url) {
        this.orderable = orderable;
        this.orderUrl = url;
    }

    /**
     * Sets the column the rows are sorted by, marked in its header.
     */
    public void setOrderByColumn(int column) {
        this.orderByColumn = column;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * @param invertCaret whether the sort mark of the ordered column points the other way
     */
    public void setInvertCaret(boolean invertCaret) {
        this.invertCaret = invertCaret;
    }

    /**
     * Shows only the first rows; -1 (the default) shows all.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setUseStripedStyle(boolean striped) {
        this.striped = striped;
    }

    public void setUseHoverStyle(boolean hover) {
        this.hover = hover;
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }

    /**
     * @return the request parameter this table's sort order is sent in
     */
    public String getOrderParameter() {
        return ORDER_PARAMETER_PREFIX + id;
    }

    /**
     * @param order a sort order as sent by an orderable table, e.g. "2,0:desc"
     * @return the column indexes it names ({0} when none)
     */
    public static int[] decodeIndexes(String order) {
        if (order == null) {
            return new int[] {0};
        }
        String columns = order;
        int colon = columns.indexOf(':');
        if (colon >= 0) {
            columns = columns.substring(0, colon);
        }
        List<Integer> indexes = new ArrayList<Integer>();
        for (String part : columns.split(",")) {
            try {
                indexes.add(Integer.valueOf(part.trim()));
            } catch (NumberFormatException e) {
                // not a column index
            }
        }
        if (indexes.isEmpty()) {
            return new int[] {0};
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    /**
     * @param order a sort order as sent by an orderable table, e.g. "2,0:desc"
     * @return false when it asks for a descending sort, else true
     */
    public static boolean decodeAscending(String order) {
        if (order == null) {
            return true;
        }
        String o = order.toLowerCase();
        return !(o.endsWith(":desc") || o.endsWith(":d"));
    }

    /**
     * @return a sort order as an orderable table sends it
     */
    public static String encodeOrder(int column, boolean ascending) {
        return column + (ascending ? ":asc" : ":desc");
    }

    /**
     * @return the table's data: headers, widths, rows and the ordering state
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("headers", Arrays.asList(headers));
        List<Double> w = new ArrayList<Double>();
        for (double d : widths) {
            w.add(d);
        }
        data.put("widths", w);
        List<Row> shown = limit >= 0 && rows.size() > limit ? rows.subList(0, limit) : rows;
        data.put("rows", new ArrayList<Row>(shown));
        data.put("total", rows.size());
        if (footer != null) {
            data.put("footer", footer);
        }
        if (orderable) {
            data.put("orderable", Boolean.TRUE);
            data.put("orderUrl", orderUrl);
            data.put("orderParameter", getOrderParameter());
        }
        data.put("orderBy", orderByColumn);
        data.put("ascending", ascending);
        if (invertCaret) {
            data.put("invertCaret", Boolean.TRUE);
        }
        if (limit >= 0) {
            data.put("limit", limit);
        }
        data.put("striped", striped);
        data.put("hover", hover);
        if (wide) {
            data.put("wide", Boolean.TRUE);
        }
        return data;
    }

    /**
     * Builds the section's JSON object; override to change or add keys of the table section.
     */
    @SuppressWarnings("unchecked")
    protected Map buildDataSection() {
        Map json = super.getJsonObject();
        if (emptyMessage != null) {
            json.put("empty", emptyMessage);
        }
        return json;
    }

    @Override
    protected Map getJsonObject() {
        return buildDataSection();
    }
}
