/*
 * Serves multiline-block rules read from the configuration service and, on ColdFusion servers,
 * adds a default rule for the server's exception.log at activation. Activation derives the
 * expected exception log path and drops it if an existing rule's paths already resolve to it. It
 * then writes a rule for any path left over. Rules are stored as a count key plus keys per index,
 * so a new rule takes the current count as its index and raises the count by one.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IMultilineBlockConfig.class)
public class MultilineBlockConfig implements IMultilineBlockConfig{
    /**
     * Default pattern for added rules: a line that starts with Error in double quotes. With
     * lookahead off, such a line opens a block, and the lines that do not match it join that
     * block.
     */
    public static final String JAVA_EXCEPTION_MATCHING_REGEX = "\"Error\".*";
    /**
     * Matches a trailing bin folder plus one final path element. For example, /srv/app/bin/tool
     * becomes /srv/app/, which then gives /srv/app/logs/exception.log.
     */
    private static final String LAST_FOLDER_REGEX = "bin[/\\\\](?:.(?![/\\\\]))+$";
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;

    protected void activate(ComponentContext context) throws IOException {
        // Other server types get no default rule.
        if (Server.COLDFUSION.equals(this.serverLookup.getServer().getServer())) {
            List<String> errorLogFilePaths = getErrorLogsFilePaths();
            inspectExistingMultiLineConfigRules(errorLogFilePaths);
            addMissingConfigurationRules(errorLogFilePaths);
        }
    }

    @Override
    public int getRulesCount() {
        // A missing count means there are no rules.
        return configuration.getIntValue(MULTILINE_BLOCK_RULES_COUNT, 0);
    }

    @Override
    public String getLogFilenames(int ruleIndex) {
        // Remove leading and trailing space on user input when reading from config file
        return trimEmptySpaces(configuration.getStringValue(String.format(LOG_FILEPATHS_PROPERTY, ruleIndex)));
    }

    @Override
    public String getRegexPattern(int ruleIndex) {
        return configuration.getStringValue(String.format(REGEX_PATTERN_PROPERTY, ruleIndex));
    }

    @Override
    public boolean shouldPositivelyLookahead(int ruleIndex) {
        return configuration.getBooleanValue(String.format(POSITIVE_LOOKAHEAD_PROPERTY, ruleIndex));
    }

    private List<String> getErrorLogsFilePaths(){
        String serverHomePath = this.serverLookup.getServer().getHome().getAbsolutePath().replaceAll(LAST_FOLDER_REGEX,"");
        List<String> errorFilePaths = new ArrayList<>();

        // After the bin folder is stripped, the home path may or may not end in a separator. Each
        // branch yields exactly one separator before logs.
        if(serverHomePath.endsWith(File.separator)){
            errorFilePaths.add(String.format("%slogs%sexception.log", serverHomePath, File.separator));
        }
        // If the server home path did not end in a file separator
        else {
            errorFilePaths.add(
                    String.format("%s%slogs%sexception.log", serverHomePath, File.separator, File.separator));
        }
        return errorFilePaths;
    }

    private void inspectExistingMultiLineConfigRules(List<String> errorLogFilePaths) throws IOException {
        // The count is read from configuration again on each pass.
        for(int i = 0;i < getRulesCount();i++){
            String[] logFilenames = getLogFilenames(i).split(",");

            // Discover if any of the configuration rules match error log files, then remove the match
            List<File> fileMatches = FileUtils.pollFiles(logFilenames);

            for(File f: fileMatches){
                // Paths must match exactly as absolute path strings. The check stops as soon as
                // every expected path has been found in some rule.
                if(errorLogFilePaths.remove(f.getAbsolutePath()) && errorLogFilePaths.isEmpty()){
                    return;
                }
            }
        }
    }

    private void addMissingConfigurationRules(List<String> errorLogFilePaths){
        try{
            for(String logFilePath: errorLogFilePaths){
                // Reading the count inside the loop gives each added rule the next free index. For
                // example, with 2 existing rules, the new one is written under index 2 and the
                // count becomes 3.
                int rulesCount = getRulesCount();

                // Add rules count value
                configuration.setValue(MULTILINE_BLOCK_RULES_COUNT, String.valueOf(rulesCount + 1));

                // Add log file path
                configuration.setValue(String.format(LOG_FILEPATHS_PROPERTY, rulesCount), logFilePath);

                // Add Regex Pattern
                configuration.setValue(String.format(REGEX_PATTERN_PROPERTY, rulesCount), JAVA_EXCEPTION_MATCHING_REGEX);

                // Add Positive Lookahead
                configuration.setValue(String.format(POSITIVE_LOOKAHEAD_PROPERTY, rulesCount), "false");
            }
        } catch (Exception e){
            // Any failure stops the remaining additions, and keys written before it stay in place.
            logService.log(LogService.LOG_WARNING, "Could not add default value for handling multiline exceptions in ColdFusion server");
        }
    }

    private String trimEmptySpaces(String userInput) {
        StringBuilder retVal = new StringBuilder();
        // split drops trailing empty items, so "a.log," yields just "a.log".
        String[] userItems = userInput.split(CONFIG_DELIMITER);

        for (int i = 0; i < userItems.length; i++) {
            String item = userItems[i];
            retVal.append(item.trim());

            // The delimiter goes only between items, never after the last one.
            if (i < userItems.length - 1) {
                retVal.append(CONFIG_DELIMITER);
            }
        }
        return retVal.toString();
    }

    /**
     * The component runtime calls these bind and unbind methods for the references above. Each
     * unbind clears its field only when the departing instance is the one held.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (logService == service) {
            this.logService = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup lookup) {
        if (this.serverLookup == lookup) {
            this.serverLookup = null;
        }
    }
}
