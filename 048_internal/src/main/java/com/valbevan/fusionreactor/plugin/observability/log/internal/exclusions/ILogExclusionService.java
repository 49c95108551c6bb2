/*
 * Decides per log entry whether that entry's file path is excluded.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

public interface ILogExclusionService {
    boolean isLogExcluded(FusionReactorLogEntry logEntry);
}
