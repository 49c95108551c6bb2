package com.valbevan.fusionreactor.core.genericcomparator;

/**
 * The ordering the generic comparators share: nulls first, values of a common Comparable class by
 * their natural order, anything else by its text.
 */
final class ValueComparison {

    private ValueComparison() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Compares two values as numbers: Numbers by their value, anything else by the number its text
     * gives. A value that gives no number (or null) sorts before every number.
     */
    static int compareNumerically(Object a, Object b) {
        Double da = toNumber(a);
        Double db = toNumber(b);
        if (da == null) {
            return db == null ? 0 : -1;
        }
        if (db == null) {
            return 1;
        }
        return Double.compare(da.doubleValue(), db.doubleValue());
    }

    private static Double toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
