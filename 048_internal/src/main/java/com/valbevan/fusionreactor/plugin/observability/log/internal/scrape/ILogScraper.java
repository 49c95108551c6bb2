package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads the lines appended to the files that match the scrape patterns and hands them on for
 * shipping.
 */
public interface ILogScraper {

    /**
     * @param patterns comma-separated glob patterns
     * @return the files the patterns match now
     * @throws IOException if the file tree cannot be walked
     */
    List<File> queryScrapeFiles(String patterns) throws IOException;

    /**
     * @return the absolute paths of the files being scraped (those the patterns in force matched on
     * the last scrape)
     */
    List<String> getScrapedPaths();
}
