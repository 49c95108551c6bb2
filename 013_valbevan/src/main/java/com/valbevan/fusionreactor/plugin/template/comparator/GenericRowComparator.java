package com.valbevan.fusionreactor.plugin.template.comparator;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * Orders table rows by the values of their cells.
 * <p>
 * Cells are compared by the text of their value with HTML tags removed: as numbers when both read as numbers
 * (thousands separators, a leading currency or trailing unit such as "ms", "%" or " MB" allowed), as text
 * ignoring case when neither does, and a number sorts before text. Dates and times written as
 * "yyyy-MM-dd HH:mm:ss" or "HH:mm:ss" therefore sort correctly as text.
 * Rows are compared by each of the given columns in turn, then by the tie-break column; a missing cell sorts
 * first.
 */
public class GenericRowComparator implements Comparator<Row> {

    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    private static final Pattern NUMBER = Pattern.compile("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");

    private final int[] columns;
    private final boolean ascending;
    private final int tieBreakColumn;

    /**
     * @param columns        the columns to compare by, most significant first
     * @param ascending      whether to sort ascending
     * @param tieBreakColumn the column compared when all others are equal
     */
    public GenericRowComparator(int[] columns, boolean ascending, int tieBreakColumn) {
        this.columns = columns == null ? new int[0] : columns;
        this.ascending = ascending;
        this.tieBreakColumn = tieBreakColumn;
    }

    public int compare(Row a, Row b) {
        int result = 0;
        for (int column : columns) {
            result = compareColumn(a, b, column);
            if (result != 0) {
                break;
            }
        }
        if (result == 0) {
            result = compareColumn(a, b, tieBreakColumn);
        }
        return ascending ? result : -result;
    }

    private static int compareColumn(Row a, Row b, int column) {
        String x = text(a.getCell(column));
        String y = text(b.getCell(column));
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        Double dx = number(x);
        Double dy = number(y);
        if (dx != null && dy != null) {
            return Double.compare(dx, dy);
        }
        if (dx != null || dy != null) {
            return dx != null ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(x, y);
    }

    private static String text(Cell cell) {
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        return TAGS.matcher(cell.getValue()).replaceAll("").replace("&nbsp;", " ").trim();
    }

    private static Double number(String text) {
        String t = text.replace(",", "");
        int start = 0;
        while (start < t.length() && !(Character.isDigit(t.charAt(start)) || t.charAt(start) == '-' || t.charAt(start) == '.')) {
            start++;
        }
        if (start > 1) {
            return null;
        }
        int end = start;
        while (end < t.length() && (Character.isDigit(t.charAt(end)) || "-+.eE".indexOf(t.charAt(end)) >= 0)) {
            end++;
        }
        String candidate = t.substring(start, end);
        String unit = t.substring(end).trim();
        if (candidate.length() == 0 || !NUMBER.matcher(candidate).matches() || unit.length() > 5) {
            return null;
        }
        if (unit.length() > 0 && Character.isDigit(unit.charAt(0))) {
            return null;
        }
        try {
            return Double.valueOf(candidate);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
