package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.IOException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * This class provides basic operations for managing the 'FusionReactor Log Obfuscation Configuration' bundle.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = ILogObfuscationConfig.class)
public class LogObfuscationConfig implements ILogObfuscationConfig {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Called with every component activation.
     */
    protected void activate(ComponentContext context) throws IOException {
    }

    @Override
    public int getRulesCount() {
        // Falls back to 0 rules when the count property is not set.
        return configuration.getIntValue(OBFUSCATION_RULES_COUNT, 0);
    }

    @Override
    public String getLogFilenames(int ruleIndex) {
        String value = configuration.getStringValue(String.format("log.obfuscation.rules.%d.logs_filepaths", ruleIndex));

        // The comma-separated list is normalised, so ' a.log , b.log ' becomes 'a.log,b.log'.
        return trimEmptySpaces(value);
    }

    @Override
    public String getPatternsToObfuscate(int ruleIndex) {
        return configuration.getStringValue(String.format(OBFUSCATION_PATTERN_PROPERTY, ruleIndex));
    }

    @Override
    public String getReplacementText(int ruleIndex) {
        return configuration.getStringValue(String.format("log.obfuscation.rules.%d.replacement_text", ruleIndex));
    }

    private String trimEmptySpaces(final String userInput) {
        StringBuilder retVal = new StringBuilder();
        // String.split drops trailing empty strings, so 'a.log,b.log,' also yields 'a.log,b.log'.
        String[] userItems = userInput.split(",");
        for (int i = 0; i < userItems.length; i++) {
            final String item = userItems[i];
            retVal.append(item.trim());
            if (i < (userItems.length - 1)) {
                retVal.append(",");
            }
        }

        return retVal.toString();
    }

    protected void bindConfiguration(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(final IConfiguration configuration) {
        // Clears the field only when the departing reference is the one held, so unbinding an old
        // instance after a new one is bound leaves the new one in place.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

}
