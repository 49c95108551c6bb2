package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config;

/**
 * Interface for managing log exclusion targets.
 */
public interface ILogExclusionConfig {
    /**
     * Key under which the joined targets are stored in the reactor configuration.
     */
    String EXCLUSION_TARGETS_PROPERTY = "log.exclusion.targets";
    /**
     * Separator used both to join targets and, in LogExclusionService, to split them.
     */
    String DELIMITER = ",";
    /**
     * A function that returns all log exclusion targets delimited by {@link #DELIMITER}.
     *
     * @return joined log exclusion targets
     */
    String getJoinedTargets();

    /**
     * A function that sets the log exclusion targets
     *
     * @param targets joined log exclusion targets to set
     */
    void setTargets(String targets);
}
