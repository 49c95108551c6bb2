/*
 * Holds one open block: the merged log entry, the System.nanoTime of its last change and the
 * number of lines it holds. addRollupLineToText is its only mutator.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

public class RolledUpLog {
    private FusionReactorLogEntry log;
    private Long internalTimestamp;
    private Integer linesCount;

    public RolledUpLog(FusionReactorLogEntry log, Long internalTimestamp, Integer linesCount) {
        this.log = log;
        this.internalTimestamp = internalTimestamp;
        this.linesCount = linesCount;
    }

    public FusionReactorLogEntry getLog() {
        return log;
    }

    public Long getInternalTimestamp() {
        return internalTimestamp;
    }

    public Integer getLinesCount() {
        return linesCount;
    }

    public void addRollupLineToText(String newLine) {
        // Lines are joined with a line break. For example, "a" followed by "b" becomes "a", a line
        // break, then "b".
        String logText = log.getText() + "\n" + newLine;
        // The entry is rebuilt with only the text changed, so the block keeps every other field of
        // its first line, including its timestamp, level and trace ID.
        log = new FusionReactorLogEntry(
            log.getFilepath(),
            log.getFilename(),
            logText,
            log.getLevel(),
            log.getApp(),
            log.getTraceID(),
            log.getSourceThread(),
            log.getTimestamp(),
            log.isScraped(),
            log.getFrDataType(),
            log.getStructuredMetadata()
        );
        this.linesCount++;
        // Refreshing the time makes staleness count from the last added line, not the first.
        this.internalTimestamp = System.nanoTime();
    }
}
