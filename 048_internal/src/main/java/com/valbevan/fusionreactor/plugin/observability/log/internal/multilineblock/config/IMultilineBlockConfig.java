/*
 * Contract for reading numbered multiline-block rules, indexed from 0 to the rule count minus one.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config;

public interface IMultilineBlockConfig {
    public static final String CONFIG_DELIMITER = ",";
    public static final String MULTILINE_BLOCK_RULES_COUNT = "log.multiline.blocks.count";
    /**
     * Keys are built by formatting the rule index into %d. For example, rule 0 reads
     * log.multiline.blocks.0.logs_filepaths, whose value is a comma-separated path list.
     */
    public static final String LOG_FILEPATHS_PROPERTY = "log.multiline.blocks.%d.logs_filepaths";
    public static final String REGEX_PATTERN_PROPERTY = "log.multiline.blocks.%d.regex_pattern";
    public static final String POSITIVE_LOOKAHEAD_PROPERTY = "log.multiline.blocks.%d.positive_lookahead";

    int getRulesCount();

    String getLogFilenames(int log_entry);

    String getRegexPattern(int log_entry);

    boolean shouldPositivelyLookahead(int log_entry);
}
