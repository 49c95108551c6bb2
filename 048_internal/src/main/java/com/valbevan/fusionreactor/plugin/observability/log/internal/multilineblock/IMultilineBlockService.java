/*
 * Contract for merging consecutive lines of one log file into a single entry: test a line, add it,
 * take the finished block and flush idle blocks.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import java.util.List;

public interface IMultilineBlockService {
    boolean shouldRollup(FusionReactorLogEntry log);
    void rollupLog(FusionReactorLogEntry currentLog);
    FusionReactorLogEntry getRolledUpLog(FusionReactorLogEntry currentLog);
    List<FusionReactorLogEntry> cleanStaleLogs();
}
