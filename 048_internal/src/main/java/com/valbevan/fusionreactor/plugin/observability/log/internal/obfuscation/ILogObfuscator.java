package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;

/**
 * Applies the configured log obfuscation rules to a log entry before it is shipped.
 */
public interface ILogObfuscator {

    /**
     * @param entry the log entry
     * @return the entry with the text matched by the rules for its file replaced, or the entry itself
     * when no rule changes it
     */
    FusionReactorLogEntry obfuscate(FusionReactorLogEntry entry);
}
