package com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.log.internal.multilineblock.config.IMultilineBlockConfig;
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
 * Lists the multi-line block rules ({@link IMultilineBlockConfig}) and adds or deletes them. A rule is
 * stored as the indexed properties of the reactor configuration; deleting one moves the rules after
 * it down one index.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MultilineBlocksPage extends PageContributorImpl {

    public static final String PAGE_URL = "log_multiline_blocks";

    private static final String FILES_PARAM = "files";
    private static final String PATTERN_PARAM = "pattern";
    private static final String LOOKAHEAD_PARAM = "lookahead";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IMultilineBlockConfig multilineBlockConfig;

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
        PageBuilder pageBuilder = new PageBuilder(PAGE_URL, "Cloud Log Multiline Blocks");
        pageBuilder.addTextSection("A line that matches a rule's regular expression starts a block in the logs whose path"
                + " matches one of the rule's comma-separated glob patterns. The lines after it join the block while they"
                + " match the expression (positive lookahead) or while they do not match it (no positive lookahead); the"
                + " block is shipped as one log entry.", " alert alert-info left");

        TableSectionBuilder table = pageBuilder.addTableSection("multiline_blocks", "Rules",
                new String[]{"Log files", "Pattern", "Positive lookahead", ""}, new double[]{40, 30, 20, 10});
        table.setEmptyMessage("No multiline block rules.");
        IMultilineBlockConfig config = this.multilineBlockConfig;
        for (int i = 0; i < config.getRulesCount(); i++) {
            RowBuilder row = table.addRow("rule_" + i);
            row.addCell(escapeHtml(configuration.getStringValue(
                    String.format(IMultilineBlockConfig.LOG_FILEPATHS_PROPERTY, i), "")));
            row.addCell(escapeHtml(config.getRegexPattern(i)));
            row.addCell(String.valueOf(config.shouldPositivelyLookahead(i)));
            row.addCell(Link.reactorCommandHref(PAGE_URL, "&delete=" + i, "Delete"));
        }

        FormSectionBuilder form = pageBuilder.addFormSection("multiline_block_add", "Add a Rule");
        form.addTextField(FILES_PARAM, "Log files", "Comma-separated glob patterns of the log files, e.g. /opt/app/logs/*log");
        form.addTextField(PATTERN_PARAM, "Pattern", "The regular expression a block's first line matches");
        form.addBooleanSelector(LOOKAHEAD_PARAM, "Positive lookahead",
                "Whether the following lines join the block while they match the pattern (yes) or while they do not (no)",
                "true", "false", false);
        form.setSubmitButton("Add Rule", Link.reactorCommand(PAGE_URL, "&add"), FormSectionBuilder.Position.Bottom);
        return pageBuilder;
    }

    private ResponsePage add() throws ConfigurationInvalidException {
        String files = parameters.get(FILES_PARAM);
        String pattern = parameters.get(PATTERN_PARAM);
        if (files == null || files.trim().isEmpty() || pattern == null || pattern.isEmpty()) {
            return ResponsePage.errorResponse("A rule needs log files and a pattern.");
        }
        try {
            Pattern.compile(pattern);
        } catch (PatternSyntaxException e) {
            return ResponsePage.errorResponse("The pattern is not a valid regular expression: " + escapeHtml(e.getDescription()));
        }

        int index = multilineBlockConfig.getRulesCount();
        configuration.setValue(String.format(IMultilineBlockConfig.LOG_FILEPATHS_PROPERTY, index), files);
        configuration.setValue(String.format(IMultilineBlockConfig.REGEX_PATTERN_PROPERTY, index), pattern);
        configuration.setValue(String.format(IMultilineBlockConfig.POSITIVE_LOOKAHEAD_PROPERTY, index),
                String.valueOf(Boolean.parseBoolean(parameters.get(LOOKAHEAD_PARAM))));
        configuration.setValue(IMultilineBlockConfig.MULTILINE_BLOCK_RULES_COUNT, String.valueOf(index + 1));
        return ResponsePage.successResponse("Multiline block rule added.");
    }

    private ResponsePage delete(String indexParameter) throws ConfigurationInvalidException {
        int count = multilineBlockConfig.getRulesCount();
        int index;
        try {
            index = Integer.parseInt(indexParameter);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= count) {
            return ResponsePage.errorResponse("There is no such multiline block rule.");
        }

        String[] properties = {IMultilineBlockConfig.LOG_FILEPATHS_PROPERTY,
                IMultilineBlockConfig.REGEX_PATTERN_PROPERTY, IMultilineBlockConfig.POSITIVE_LOOKAHEAD_PROPERTY};
        for (int i = index; i < count - 1; i++) {
            for (String property : properties) {
                configuration.setValue(String.format(property, i),
                        configuration.getStringValue(String.format(property, i + 1), ""));
            }
        }
        for (String property : properties) {
            configuration.removeKey(String.format(property, count - 1));
        }
        configuration.setValue(IMultilineBlockConfig.MULTILINE_BLOCK_RULES_COUNT, String.valueOf(count - 1));
        return ResponsePage.successResponse("Multiline block rule deleted.");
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

    protected void bindMultilineBlockConfig(IMultilineBlockConfig multilineBlockConfig) {
        this.multilineBlockConfig = multilineBlockConfig;
    }

    protected void unbindMultilineBlockConfig(IMultilineBlockConfig config) {
        if (this.multilineBlockConfig == config) {
            this.multilineBlockConfig = null;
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
