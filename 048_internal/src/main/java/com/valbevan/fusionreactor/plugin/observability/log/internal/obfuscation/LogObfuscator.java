package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.plugin.observability.api.log.FusionReactorLogEntry;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.ILogObfuscationConfig;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

/**
 * Obfuscates log entries with the rules of {@link ILogObfuscationConfig}: rule i applies to the
 * entries whose file path matches one of its comma-separated glob patterns, and replaces every match
 * of its regular expression in the entry text with its replacement text. Rules are applied in index
 * order, each to the result of the one before.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogObfuscator.class)
public class LogObfuscator implements ILogObfuscator {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogObfuscationConfig obfuscationConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;

    /**
     * Marks an expression that did not compile.
     */
    private static final Pattern INVALID = Pattern.compile("");

    /**
     * Compiled rule expressions by their text, so a rule is compiled once and not per entry.
     */
    private final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

    @Override
    public FusionReactorLogEntry obfuscate(FusionReactorLogEntry entry) {
        ILogObfuscationConfig config = this.obfuscationConfig;
        String text = entry.getText();
        if (config == null || text == null) {
            return entry;
        }

        String obfuscated = text;
        int rules = config.getRulesCount();
        for (int i = 0; i < rules; i++) {
            String regex = config.getPatternsToObfuscate(i);
            String replacement = config.getReplacementText(i);
            // An incomplete rule (no pattern or no files) applies to nothing.
            if (regex == null || regex.isEmpty() || replacement == null) {
                continue;
            }
            String filenames;
            try {
                filenames = config.getLogFilenames(i);
            } catch (NullPointerException noFiles) {
                // the configuration throws this for a rule without a file list
                continue;
            }
            if (!FileUtils.isFileInTargetPaths(entry.getFilepath(), filenames.split(ILogObfuscationConfig.CONFIG_DELIMITER))) {
                continue;
            }

            Pattern pattern = compile(regex);
            if (pattern != null) {
                // The replacement is literal text: "$" and "\" in it are not group references.
                obfuscated = pattern.matcher(obfuscated).replaceAll(Matcher.quoteReplacement(replacement));
            }
        }

        if (obfuscated.equals(text)) {
            return entry;
        }
        return new FusionReactorLogEntry(entry.getFilepath(), entry.getFilename(), obfuscated, entry.getLevel(),
                entry.getApp(), entry.getTraceID(), entry.getSourceThread(), entry.getTimestamp(), entry.isScraped(),
                entry.getFrDataType(), entry.getStructuredMetadata());
    }

    /**
     * @return the compiled expression, or null (logged once per text) when it is not a valid regular
     * expression
     */
    private Pattern compile(String regex) {
        Pattern pattern = patterns.get(regex);
        if (pattern == null) {
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException e) {
                LogService logService = this.logService;
                if (logService != null) {
                    logService.log(LogService.LOG_WARNING, "Invalid log obfuscation pattern ignored: " + regex, e);
                }
                pattern = INVALID;
            }
            patterns.put(regex, pattern);
        }
        return pattern == INVALID ? null : pattern;
    }

    protected void bindObfuscationConfig(ILogObfuscationConfig obfuscationConfig) {
        this.obfuscationConfig = obfuscationConfig;
    }

    protected void unbindObfuscationConfig(ILogObfuscationConfig config) {
        if (this.obfuscationConfig == config) {
            this.obfuscationConfig = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }
}
