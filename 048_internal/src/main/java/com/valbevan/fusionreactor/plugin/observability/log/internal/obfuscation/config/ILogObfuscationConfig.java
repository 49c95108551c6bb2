package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config;

public interface ILogObfuscationConfig {
    /**
     * A delimiter used with configuration properties to support multi-valued items
     */
    String CONFIG_DELIMITER = ",";

    /**
     * Integer: Number of obfuscation rules to apply
     */
    String OBFUSCATION_RULES_COUNT = "log.obfuscation.rules.count";

    /**
     * String: Default property used to refer to a rule entry
     */
    String LOG_FILEPATHS_PROPERTY = "log.obfuscation.rules.%d.logs_filepaths";

    /**
     * String: Default property used to refer to a rule entry
     */
    String OBFUSCATION_PATTERN_PROPERTY = "log.obfuscation.rules.%d.regex_pattern";

    /**
     * String: Default property used to refer to a rule entry
     */
    String REPLACEMENT_TEXT_PROPERTY = "log.obfuscation.rules.%d.replacement_text";

    /**
     * @return Number of obfuscation rules to apply
     */
    int getRulesCount();

    /**
     * @param ruleIndex Index of log obfuscation rule
     * @return The list of log files to apply the obfuscation on, this value is selected by index
     */
    String getLogFilenames(int ruleIndex);

    /**
     * @param ruleIndex Index of log obfuscation rule
     * @return The regex pattern that will be used to match on log entries which in turn will be obfuscated
     */
    String getPatternsToObfuscate(int ruleIndex);

    /**
     * @param ruleIndex Index of log obfuscation rule
     * @return The text to insert into the log entry
     */
    String getReplacementText(int ruleIndex);
}
