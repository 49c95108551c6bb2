/*
 * Holder for one log line and its context: source file path and name, level, text, app, trace id,
 * originating thread, time, whether it was scraped, its category and extra metadata. Each value is
 * set once in the constructor and read back through a matching getter, with no checks or defaults
 * applied.
 */
package com.valbevan.fusionreactor.plugin.observability.api.log;

import java.util.Map;
import java.util.logging.Level;

/**
 * A generic log entry abstraction, independent of the logging solution the log came from.
 *
 */
public class FusionReactorLogEntry {
    private final String filepath;
    private final String filename;
    private final Level level;
    private final String text;
    private final String app;
    private final String traceID;
    private final Thread sourceThread;
    /**
     * Boxed Long, so it can hold null; no default time is filled in.
     */
    private final Long timestamp;
    private final boolean scraped;
    private final FrLogDataType frDataType;
    /**
     * The caller's own map is stored and returned, not a copy, so later changes to it show through
     * getStructuredMetadata.
     */
    private final Map<String, String> structuredMetadata;

    /**
     * Parameter order puts text before level, unlike the field order, so positional calls must
     * follow this list.
     */
    public FusionReactorLogEntry(
        String filepath,
        String filename,
        String text,
        Level level,
        String app,
        String traceID,
        Thread sourceThread,
        Long timestamp,
        boolean scraped,
        FrLogDataType frDataType,
        Map<String, String> structuredMetadata
    ) {
        this.filepath = filepath;
        this.filename = filename;
        this.level = level;
        this.text = text;
        this.app = app;
        this.traceID = traceID;
        this.sourceThread = sourceThread;
        this.timestamp = timestamp;
        this.scraped = scraped;
        this.frDataType = frDataType;
        this.structuredMetadata = structuredMetadata;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getFilename() {
        return filename;
    }

    public Level getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getApp() {
        return app;
    }

    public String getTraceID() {
        return traceID;
    }

    public Thread getSourceThread() {
        return sourceThread;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isScraped() {
        return scraped;
    }

    public FrLogDataType getFrDataType() {
        return frDataType;
    }

    public Map<String, String> getStructuredMetadata() {
        return structuredMetadata;
    }
}
