package com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.log.internal.obfuscation.config.ILogObfuscationConfig;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.PageConstants;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Lists the log obfuscation rules ({@link ILogObfuscationConfig}) and adds or deletes them. A rule is
 * stored as the indexed properties of the reactor configuration; deleting one moves the rules after
 * it down one index.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogObfuscationRulesPage extends PageContributorImpl {

    public static final String PAGE_URL = "log_obfuscation_rules";

    private static final String FILES_PARAM = "files";
    private static final String PATTERN_PARAM = "pattern";
    private static final String REPLACEMENT_PARAM = "replacement";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILogObfuscationConfig obfuscationConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configuration;

    @Override
    protected void doCommand() throws Exception {
        if (parameters.containsKey("add")) {
            setPageString(add().toJSONString());
        } else if (parameters.containsKey("delete")) {
            setPageString(delete(parameters.get("delete")).toJSONString());
        } else {
            setPageString(buildPage().toJSONString());
        }
    }

    private PageBuilder buildPage() {
        PageBuilder pageBuilder = new PageBuilder(PAGE_URL, "Cloud Log Obfuscation Rules");
        pageBuilder.addTextSection("Before a log line is shipped, every match of a rule's regular expression is replaced"
                + " with the rule's replacement text, in the logs whose path matches one of the rule's comma-separated"
                + " glob patterns.", " alert alert-info left");

        TableSectionBuilder table = pageBuilder.addTableSection("obfuscation_rules", "Rules",
                new String[]{"Log files", "Pattern", "Replacement", ""}, new double[]{35, 30, 25, 10});
        table.setEmptyMessage("No obfuscation rules.");
        ILogObfuscationConfig config = this.obfuscationConfig;
        for (int i = 0; i < config.getRulesCount(); i++) {
            RowBuilder row = table.addRow("rule_" + i);
            row.addCell(escapeHtml(configuration.getStringValue(String.format(ILogObfuscationConfig.LOG_FILEPATHS_PROPERTY, i), "")));
            row.addCell(escapeHtml(config.getPatternsToObfuscate(i)));
            row.addCell(escapeHtml(config.getReplacementText(i)));
            row.addCell(Link.reactorCommandHref(PAGE_URL, "&delete=" + i, "Delete"));
        }

        FormSectionBuilder form = pageBuilder.addFormSection("obfuscation_rule_add", "Add a Rule");
        form.addTextField(FILES_PARAM, "Log files", "Comma-separated glob patterns of the log files, e.g. /opt/tomcat/logs/*log");
        form.addTextField(PATTERN_PARAM, "Pattern", "The regular expression whose matches are replaced");
        form.addTextField(REPLACEMENT_PARAM, "Replacement", "The text that replaces each match");
        form.setSubmitButton("Add Rule", Link.reactorCommand(PAGE_URL, "&add"), FormSectionBuilder.Position.Bottom);
        return pageBuilder;
    }

    private ResponsePage add() throws ConfigurationInvalidException {
        String files = parameters.get(FILES_PARAM);
        String pattern = parameters.get(PATTERN_PARAM);
        String replacement = parameters.get(REPLACEMENT_PARAM);
        if (files == null || files.trim().isEmpty() || pattern == null || pattern.isEmpty()) {
            return ResponsePage.errorResponse("A rule needs log files and a pattern.");
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            return ResponsePage.errorResponse("The pattern is not a valid regular expression: " + escapeHtml(e.getDescription()));
        }

        int index = obfuscationConfig.getRulesCount();
        configuration.setValue(String.format(ILogObfuscationConfig.LOG_FILEPATHS_PROPERTY, index), files);
        configuration.setValue(String.format(ILogObfuscationConfig.OBFUSCATION_PATTERN_PROPERTY, index), pattern);
        configuration.setValue(String.format(ILogObfuscationConfig.REPLACEMENT_TEXT_PROPERTY, index),
                replacement != null ? replacement : "");
        configuration.setValue(ILogObfuscationConfig.OBFUSCATION_RULES_COUNT, String.valueOf(index + 1));
        return ResponsePage.successResponse("Obfuscation rule added.");
    }

    private ResponsePage delete(String indexParameter) throws ConfigurationInvalidException {
        int count = obfuscationConfig.getRulesCount();
        int index;
        try {
            index = Integer.parseInt(indexParameter);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= count) {
            return ResponsePage.errorResponse("There is no such obfuscation rule.");
        }

        String[] properties = {ILogObfuscationConfig.LOG_FILEPATHS_PROPERTY,
                ILogObfuscationConfig.OBFUSCATION_PATTERN_PROPERTY, ILogObfuscationConfig.REPLACEMENT_TEXT_PROPERTY};
        for (int i = index; i < count - 1; i++) {
            for (String property : properties) {
                configuration.setValue(String.format(property, i),
                        configuration.getStringValue(String.format(property, i + 1), ""));
            }
        }
        for (String property : properties) {
            configuration.removeKey(String.format(property, count - 1));
        }
        configuration.setValue(ILogObfuscationConfig.OBFUSCATION_RULES_COUNT, String.valueOf(count - 1));
        return ResponsePage.successResponse("Obfuscation rule deleted.");
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    @Override
    protected String getRequiredUserLevel() {
        return PageConstants.MANAGER;
    }

    protected void bindObfuscationConfig(ILogObfuscationConfig obfuscationConfig) {
        this.obfuscationConfig = obfuscationConfig;
    }

    protected void unbindObfuscationConfig(ILogObfuscationConfig config) {
        if (this.obfuscationConfig == config) {
            this.obfuscationConfig = null;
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
}
