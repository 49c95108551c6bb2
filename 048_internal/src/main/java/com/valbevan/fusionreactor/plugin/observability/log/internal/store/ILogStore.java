/*
 * Contract for a log-entry buffer: entries are stored one at a time and drained as a batch.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.store;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

import java.util.List;

public interface ILogStore {
    void store(FusionReactorLogEntry log);

    List<FusionReactorLogEntry> collect();

    boolean isEmpty();
}
