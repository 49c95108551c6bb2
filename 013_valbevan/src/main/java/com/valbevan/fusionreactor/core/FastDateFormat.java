package com.valbevan.fusionreactor.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A date format that, unlike SimpleDateFormat, can be shared by any number of threads. One
 * instance is kept per pattern; each thread formats with a SimpleDateFormat of its own.
 */
public class FastDateFormat {

    private static final Map instances = new HashMap();

    private final String pattern;

    private final ThreadLocal formats = new ThreadLocal() {
        protected Object initialValue() {
            return new SimpleDateFormat(pattern);
        }
    };

    private FastDateFormat(String pattern) {
        // Fails here, not on first use, if the pattern is invalid.
        new SimpleDateFormat(pattern);
        this.pattern = pattern;
    }

    /**
     * @param pattern a SimpleDateFormat pattern, for example "yyyy-MM-dd HH:mm:ss.SSS"
     * @return the format for the pattern, in the default time zone and locale
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public static FastDateFormat getInstance(String pattern) {
        synchronized (instances) {
            FastDateFormat format = (FastDateFormat) instances.get(pattern);
            if (format == null) {
                format = new FastDateFormat(pattern);
                instances.put(pattern, format);
            }
            return format;
        }
    }

    /**
     * @param millis a time in milliseconds since the epoch
     * @return the time formatted with this format's pattern
     */
    public String format(long millis) {
        return ((SimpleDateFormat) formats.get()).format(new Date(millis));
    }

    /**
     * @param date the date to format
     * @return the date formatted with this format's pattern
     */
    public String format(Date date) {
        return ((SimpleDateFormat) formats.get()).format(date);
    }

    /**
     * @return the pattern of this format
     */
    public String getPattern() {
        return pattern;
    }
}
