package com.valbevan.fusionreactor.plugin.observability.log.internal.scrape.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Keeps the scrape patterns in the reactor configuration, and the read offsets of the scraped files
 * in a ConfigurationAdmin record (keyed by absolute path), so a restart carries on where the last run
 * stopped instead of shipping the files again.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(IScrapeConfig.class)
public class ScrapeConfig implements IScrapeConfig {

    private static final String OFFSETS_PID =
            "com/valbevan/fusionreactor/plugin/observability/log/internal/scrape/config/ScrapeConfig";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ConfigurationAdmin configurationAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    private final Map<String, Long> offsets = new ConcurrentHashMap<>();
    private Configuration offsetsRecord;

    protected void activate(ComponentContext context) throws IOException {
        offsetsRecord = configurationAdmin.getConfiguration(OFFSETS_PID, null);
        Dictionary<String, Object> stored = offsetsRecord.getProperties();
        if (stored != null) {
            for (Enumeration<String> keys = stored.keys(); keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                Object value = stored.get(key);
                if (value instanceof Long) {
                    offsets.put(key, (Long) value);
                }
            }
        }
    }

    @Override
    public void setTargets(String targets) {
        try {
            configuration.setValue(SCRAPE_TARGETS_PROPERTY, targets);
        } catch (ConfigurationInvalidException e) {
            logService.log(LogService.LOG_WARNING, "Could not add scrape targets to reactor.conf");
        }
    }

    @Override
    public String getConfigScrapePath() {
        return configuration.getStringValue(SCRAPE_TARGETS_PROPERTY, "");
    }

    @Override
    public String getSystemPropertyScrapePath() {
        return System.getProperty(SCRAPE_TARGETS_SYSTEM_PROPERTY);
    }

    @Override
    public String getScrapePath() {
        String systemPropertyPath = getSystemPropertyScrapePath();
        return systemPropertyPath != null ? systemPropertyPath : getConfigScrapePath();
    }

    @Override
    public long getOffset(String absolutePath) {
        Long offset = offsets.get(absolutePath);
        return offset != null ? offset : 0L;
    }

    @Override
    public void setOffset(String absolutePath, long offset) {
        Long previous = offsets.put(absolutePath, offset);
        if (previous == null || previous != offset) {
            save();
        }
    }

    /**
     * Writes all offsets to the record; a failed write is logged and the offsets stay in memory.
     */
    private synchronized void save() {
        Configuration record = offsetsRecord;
        if (record == null) {
            return;
        }
        Dictionary<String, Object> properties = new Hashtable<>();
        for (Map.Entry<String, Long> offset : offsets.entrySet()) {
            properties.put(offset.getKey(), offset.getValue());
        }
        try {
            record.update(properties);
        } catch (IOException | IllegalStateException e) {
            LogService logService = this.logService;
            if (logService != null) {
                logService.log(LogService.LOG_WARNING, "Could not save log scrape offsets", e);
            }
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (this.configurationAdmin == admin) {
            this.configurationAdmin = null;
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
