package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config;

/**
 * The files to scrape (comma-separated glob patterns) and how far each scraped file has been read.
 */
public interface IScrapeConfig {

    /**
     * Key under which the scrape patterns are stored in the reactor configuration.
     */
    String SCRAPE_TARGETS_PROPERTY = "log.scrape.targets";

    /**
     * System property whose value, when set, replaces the configured patterns.
     */
    String SCRAPE_TARGETS_SYSTEM_PROPERTY = "fr.observability.log.scrape";

    /**
     * Separator of the patterns.
     */
    String DELIMITER = ",";

    /**
     * @param targets the comma-separated glob patterns to store in the configuration
     */
    void setTargets(String targets);

    /**
     * @return the patterns stored in the configuration, "" when there are none
     */
    String getConfigScrapePath();

    /**
     * @return the patterns set by system property, or null when the property is not set
     */
    String getSystemPropertyScrapePath();

    /**
     * @return the patterns in force: those of the system property when it is set, else the configured
     * ones
     */
    String getScrapePath();

    /**
     * @param absolutePath the absolute path of a scraped file
     * @return the number of bytes of the file already read, 0 for a file not read yet
     */
    long getOffset(String absolutePath);

    /**
     * @param absolutePath the absolute path of a scraped file
     * @param offset       the number of bytes of the file read so far
     */
    void setOffset(String absolutePath, long offset);
}
