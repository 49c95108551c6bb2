/*
 * Keeps the log exclusion targets as one comma-joined string under "log.exclusion.targets" in the
 * shared configuration service. Reads go straight to that service each time, and nothing is cached
 * here. During `activate`, the "fr.observability.log.exclusion" system property, when set, is
 * written over the stored targets. When the property is absent, the stored value is left alone.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.exclusions.config;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogExclusionConfig.class)
public class LogExclusionConfig implements ILogExclusionConfig {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    /**
     * Stored targets are overwritten with the system property only when it is set.
     */
    protected void activate(ComponentContext componentContext) throws IOException {
        // Example: starting with `-Dfr.observability.log.exclusion=/logs/a.log,/tmp` stores
        // exactly that string as the joined targets.
        String logExclusionSystemProperty = System.getProperty("fr.observability.log.exclusion");
        if (logExclusionSystemProperty != null) {
            this.setTargets(logExclusionSystemProperty);
        }
    }

    @Override
    public String getJoinedTargets() {
        // Returns "" when nothing is stored, so callers always get a non-null string to split.
        return configuration.getStringValue(ILogExclusionConfig.EXCLUSION_TARGETS_PROPERTY, "");
    }

    @Override
    public void setTargets(String targets) {
        try {
            // When the configuration rejects the value, the `ConfigurationInvalidException` is
            // caught and only a warning is logged. The caller receives no error.
            configuration.setValue(EXCLUSION_TARGETS_PROPERTY, targets);
        } catch (ConfigurationInvalidException e) {
            logService.log(LogService.LOG_WARNING, "Could not add targets to reactor.conf");
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings("unused")
    protected void unbindConfiguration(IConfiguration configuration) {
        // Cleared only when the unbound service matches the held one, so a newer binding survives
        // the old service going away.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    @SuppressWarnings("unused")
    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }
}
