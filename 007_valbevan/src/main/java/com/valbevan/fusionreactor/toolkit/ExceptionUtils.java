package com.valbevan.fusionreactor.toolkit;

import java.util.List;

public class ExceptionUtils {

    /**
     * Rethrows t as is, so checked throwables escape without being declared or wrapped.
     */
    public static final void throwException(Throwable t) {
        ExceptionUtils.<RuntimeException>throwUnchecked(t);
    }

    /**
     * The cast to T is erased, so the compiler takes t as unchecked while the JVM throws t itself.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Follows getCause until it is null and returns the last link, or t itself when it has no
     * cause. t must not be null.
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable rootCause = t;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Walks the cause chain from t and returns the first throwable whose class name matches no
     * filter. Returns null if every link is filtered.
     */
    public static Throwable unwrap(Throwable t, List<String> filters) {
        if (filters.contains("*")) {
            // all exceptions are filtered, so use the root cause
            return getRootCause(t);
        }

        Throwable throwable = t;

        while (throwable != null) {
            boolean filter = false; // assume we are not filtering this class

            String classname = throwable.getClass().getName();
            for (String filterString : filters) {
                // Empty rules are skipped, because an empty string would otherwise match every
                // class name.
                if (filterString.isEmpty()) {
                    continue; // skip blank rules
                }

                if (filterString.endsWith("*")) {
                    // wild card filter
                    String substring = filterString.substring(0, filterString.length() - 1);
                    if (classname.startsWith(substring)) {
                        filter = true; // wild card filter ends with most likely not the root cause class
                    }
                } else {
                    if (filterString.equals(classname)) {
                        filter = true; // this is a wrapping exception and we should not use it
                    }
                }
            }

            if (!filter) {
                // if we are not filtering then this class is the first unfiltered cause

                return throwable;
            }
            throwable = throwable.getCause();
        }

        return null;
    }
}
