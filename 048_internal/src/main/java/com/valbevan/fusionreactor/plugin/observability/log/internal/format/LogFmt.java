package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

import java.util.regex.Pattern;
import java.util.logging.Level;

/**
 * Turns a log line into the logfmt text that is shipped: the format whose pattern matches the log
 * name splits the line into {@code name=value} pairs (see {@link LogFormats}), and formats that
 * include the level get a leading {@code level=...} pair.
 */
public final class LogFmt {

    /**
     * Every format of {@link LogFormats}, tried in this order; the first whose pattern matches the
     * start of the log name is used (so "memory-.*" takes "memory-heap" and "std[out|err]" takes
     * "stdout" and "stderr").
     */
    private static final ILogFormat[] FORMATS = {
            LogFormats.CLOUD_STATE, LogFormats.DATAPACK_TRANSPORT, LogFormats.DBPOOLSTATS, LogFormats.HITCOUNTSTATS,
            LogFormats.REALTIMESTATS, LogFormats.CLASSES, LogFormats.CRASH_PROTECTION, LogFormats.HEARTBEAT,
            LogFormats.HTTP, LogFormats.JDBC, LogFormats.NOTIFICATION, LogFormats.REQUEST, LogFormats.RESOURCE,
            LogFormats.THREAD_STATE, LogFormats.POOL, LogFormats.GC, LogFormats.MEMORYSUMMARY, LogFormats.RAW };

    private static final Pattern[] PATTERNS = new Pattern[FORMATS.length];

    static {
        for (int i = 0; i < FORMATS.length; i++) {
            PATTERNS[i] = Pattern.compile(FORMATS[i].pattern());
        }
    }

    /**
     * A log of no known format is shipped as one {@code message} field.
     */
    private static final ILogFormat MESSAGE = new DelimitedLogFormat(null, new String[]{"message"}, null);

    private LogFmt() {
    }

    /**
     * @param filename the name of the log the line comes from, e.g. "request" or "memory-heap"
     * @param text     the log line
     * @param level    the level of the line, may be null
     * @return the line in logfmt form, e.g. {@code level=info message="some text"}
     */
    public static String fmt(String filename, String text, Level level) {
        ILogFormat format = formatFor(filename);
        String formatted = format.process(text);
        if (format.includeLevel() && level != null) {
            return formatted.isEmpty()
                    ? "level=" + level.getName().toLowerCase()
                    : "level=" + level.getName().toLowerCase() + " " + formatted;
        }
        return formatted;
    }

    private static ILogFormat formatFor(String filename) {
        if (filename != null) {
            for (int i = 0; i < FORMATS.length; i++) {
                if (PATTERNS[i].matcher(filename).lookingAt()) {
                    return FORMATS[i];
                }
            }
        }
        return MESSAGE;
    }
}
