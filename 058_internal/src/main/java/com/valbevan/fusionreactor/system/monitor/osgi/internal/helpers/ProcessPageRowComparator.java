package com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders the rows of the process table by one column. The name and user columns (0 and 2) are
 * compared as text ignoring case; the others by the number they show: a running time ("HH:mm:ss"
 * or "HH:mm:ss.SSS") by its length, else the leading number (PID, "12.5%", "(1.2%) 34.5 MB",
 * counts, priority). Cells with no number ("N/A", "UNKNOWN", "Calculating...") come before all
 * numbers. Rows that compare equal are ordered by PID.
 */
public class ProcessPageRowComparator implements Comparator<Row> {

    /**
     * The PID column, used to break ties.
     */
    private static final int PID_COLUMN = 1;

    private static final int NAME_COLUMN = 0;
    private static final int USER_COLUMN = 2;

    private static final Pattern DURATION = Pattern.compile("(-?)(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?");
    private static final Pattern NUMBER = Pattern.compile("^\\(?\\s*(-?\\d[\\d,]*(?:\\.\\d+)?)");

    private final int column;
    private final boolean ascending;

    /**
     * @param column    the index of the column to sort by
     * @param ascending true for smallest first
     */
    public ProcessPageRowComparator(int column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    @Override
    public int compare(Row a, Row b) {
        int result = compareColumn(a, b, column);
        if (result == 0 && column != PID_COLUMN) {
            result = compareColumn(a, b, PID_COLUMN);
        }
        return ascending ? result : -result;
    }

    private static int compareColumn(Row a, Row b, int column) {
        String x = text(a.getCell(column));
        String y = text(b.getCell(column));
        if (column == NAME_COLUMN || column == USER_COLUMN) {
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(x, y);
        }
        Double dx = number(x);
        Double dy = number(y);
        if (dx == null || dy == null) {
            return dx == null ? (dy == null ? 0 : -1) : 1;
        }
        return Double.compare(dx, dy);
    }

    private static String text(Cell cell) {
        if (cell == null || cell.getValue() == null) {
            return null;
        }
        return cell.getValue().trim();
    }

    /**
     * The number a cell shows: a duration in milliseconds, or its leading number; null when it shows
     * neither.
     */
    private static Double number(String text) {
        if (text == null) {
            return null;
        }
        Matcher duration = DURATION.matcher(text);
        if (duration.matches()) {
            long ms = ((Long.parseLong(duration.group(2)) * 60 + Long.parseLong(duration.group(3))) * 60
                    + Long.parseLong(duration.group(4))) * 1000;
            if (duration.group(5) != null) {
                ms += Long.parseLong(duration.group(5));
            }
            return (double) ("-".equals(duration.group(1)) ? -ms : ms);
        }
        Matcher number = NUMBER.matcher(text);
        if (number.find()) {
            return Double.valueOf(number.group(1).replace(",", ""));
        }
        return null;
    }
}
