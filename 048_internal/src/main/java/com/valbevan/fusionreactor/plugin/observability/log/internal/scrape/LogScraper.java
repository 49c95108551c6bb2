package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape;

import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;
import com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config.IScrapeConfig;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Scrapes the files matching the patterns in force ({@link IScrapeConfig#getScrapePath()}) on an
 * interval: each run reads the complete lines (UTF-8) appended to each file since its offset and
 * submits them to the {@link ILogAPI} as scraped logs, then stores the new offset. A file that has
 * become shorter than its offset (rotated or truncated) is read again from its start.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogScraper.class)
public class LogScraper implements ILogScraper {

    private static final long SCRAPE_RATE = Long.getLong("fr.observability.log.scrape.rate", 5000L);
    /**
     * At most this many bytes are read from one file per run, so a large file is shipped over several
     * runs.
     */
    private static final int MAX_READ_BYTES = Integer.getInteger("fr.observability.log.scrape.max.bytes", 1024 * 1024);

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScrapeConfig scrapeConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogAPI logAPI;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IScheduler scheduler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    private volatile List<String> scrapedPaths = Collections.emptyList();
    private IScheduledTask scrapeTask;

    protected void activate(ComponentContext context) {
        scrapeTask = scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    scrape();
                } catch (Throwable t) {
                    LogService logService = LogScraper.this.logService;
                    if (logService != null) {
                        logService.log(LogService.LOG_ERROR, "error scraping logs", t);
                    }
                }
            }
        }, SCRAPE_RATE, SCRAPE_RATE);
    }

    protected void deactivate(ComponentContext context) {
        if (scrapeTask != null) {
            scrapeTask.cancel();
            scrapeTask = null;
        }
    }

    @Override
    public List<File> queryScrapeFiles(String patterns) throws IOException {
        if (patterns == null || patterns.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // a file matched by several patterns is listed once
        return new ArrayList<>(new LinkedHashSet<>(FileUtils.pollFiles(patterns.split(IScrapeConfig.DELIMITER))));
    }

    @Override
    public List<String> getScrapedPaths() {
        return scrapedPaths;
    }

    private void scrape() throws IOException {
        IScrapeConfig scrapeConfig = this.scrapeConfig;
        ILogAPI logAPI = this.logAPI;
        if (scrapeConfig == null || logAPI == null) {
            return;
        }

        List<File> files = queryScrapeFiles(scrapeConfig.getScrapePath());
        List<String> paths = new ArrayList<>(files.size());
        for (File file : files) {
            String path = file.getAbsolutePath();
            paths.add(path);
            if (logAPI.shippingEnabledForLog(path)) {
                scrapeFile(file, path, scrapeConfig, logAPI);
            }
        }
        scrapedPaths = Collections.unmodifiableList(paths);
    }

    private void scrapeFile(File file, String path, IScrapeConfig scrapeConfig, ILogAPI logAPI) {
        long offset = scrapeConfig.getOffset(path);
        long length = file.length();
        if (length < offset) {
            offset = 0;
        }
        if (length == offset) {
            return;
        }

        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            bytes = new byte[(int) Math.min(length - offset, MAX_READ_BYTES)];
            in.readFully(bytes);
        } catch (IOException e) {
            LogService logService = this.logService;
            if (logService != null) {
                logService.log(LogService.LOG_WARNING, "could not read scraped log " + path, e);
            }
            return;
        }

        // Only complete lines are taken; a partly written last line is read on a later run. A full
        // buffer with no line end at all is taken whole so a huge line cannot stall the file.
        int end = lastLineEnd(bytes);
        if (end < 0) {
            if (bytes.length < MAX_READ_BYTES) {
                return;
            }
            end = bytes.length - 1;
        }

        String filename = file.getName();
        long now = System.currentTimeMillis();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int i = 0; i <= end; i++) {
            byte b = bytes[i];
            if (b == '\n' || i == end) {
                if (b != '\n') {
                    line.write(b);
                }
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                if (!text.isEmpty()) {
                    logAPI.submitLog(path, filename, text, null, null, true, null, now, null);
                }
                line.reset();
            } else {
                line.write(b);
            }
        }
        scrapeConfig.setOffset(path, offset + end + 1);
    }

    private static int lastLineEnd(byte[] bytes) {
        for (int i = bytes.length - 1; i >= 0; i--) {
            if (bytes[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    protected void bindScrapeConfig(IScrapeConfig scrapeConfig) {
        this.scrapeConfig = scrapeConfig;
    }

    protected void unbindScrapeConfig(IScrapeConfig config) {
        if (this.scrapeConfig == config) {
            this.scrapeConfig = null;
        }
    }

    protected void bindLogAPI(ILogAPI logAPI) {
        this.logAPI = logAPI;
    }

    protected void unbindLogAPI(ILogAPI api) {
        if (this.logAPI == api) {
            this.logAPI = null;
        }
    }

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
