/*
 * Renders the admin page that selects which monitored series are pushed to AWS CloudWatch, and
 * handles the form commands posted back to it. Each request goes through doCommand: it runs every
 * registered command whose request parameter is present, and each command acts on the bound
 * ICloudWatchServiceInternal. buildPage then rebuilds the whole page from that service's
 * available, pushed, stale and failed series, plus values read from ICloudWatchConfiguration. The
 * two service references must be bound before any request is handled, because both methods use
 * them without null checks.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.ui;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.ICloudWatchCommand;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.ICloudWatchServiceInternal;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.SavedCloudWatchSeries;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * The component is activated as soon as its references are satisfied, and it ignores Configuration
 * Admin, so it never waits for a configuration record.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CloudWatchPage extends PageContributorImpl {
    /**
     * Mandatory unary references: the component does not activate until exactly one service and
     * one configuration are bound, and it is deactivated when either goes away.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ICloudWatchServiceInternal cloudWatchService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ICloudWatchConfiguration configuration;
    /**
     * The field is static, but each constructor call assigns a new map to it. It therefore holds
     * the commands of the most recently constructed page, and each command is an anonymous class
     * that reads that instance's parameters and service.
     */
    private static Map<String, ICloudWatchCommand> commands;
    private Pattern dimensionsPattern;

    public CloudWatchPage() {
        buildCommands();

        // Group 1 captures the key and group 2 the value of a key=value pair. Each side is a run
        // of word characters and the listed punctuation. The lookahead requires the pair to be
        // followed either by a comma and another token or by the end of the input.
        dimensionsPattern = Pattern.compile("([\\w-_\\.\\#\\:^\\=\\\\\\/]+)=([\\w-_\\.\\#\\:^\\=\\\\\\/]+)(?=(?:,[\\w-_\\.\\#\\:^\\=\\\\\\/]+|$))");
    }

    @Activate
    @Override
    public void activate(ComponentContext context) {
        // Delegates to the base contributor. Nothing CloudWatch-specific is set up here, because
        // the commands are already built in the constructor.
        super.activate(context);
    }

    @Deactivate
    public void deactivate(ComponentContext context) {
    }

    @Override
    protected void doCommand() throws Exception {
        // Users below instance administrator get the page with no response message, and none of
        // the commands run. Without this check, any user who passes the "manager" page level could
        // add or remove series.
        if (!isUserSufficient(Role.InstanceAdministrator)) {
            buildPage(null);
            return;
        }

        ResponsePage responsePage = null;

        // Commands are visited in HashMap order, which is not fixed. Every command whose parameter
        // is present runs, and the loop stops at the first one that returns null. Only the last
        // returned page is passed to buildPage, so with pushSelected alone the page shows its
        // message, and with a remove command the page has no message.
        for (ICloudWatchCommand command : commands.values()) {
            if (!command.conditionsMet()) {
                continue;
            }

            // A non-null result, such as the push summary, is kept and the loop goes on. A null
            // result means a silent action.
            responsePage = command.doCommand();
            if (responsePage == null)
                break;
        }

        // The page is always rebuilt after the commands run, so tables reflect the removals or
        // pushes made in this request.
        buildPage(responsePage);
    }

    /**
     * Registers one command per form action, keyed by the request parameter it reacts to. Each
     * entry pairs a presence test with the service call it performs.
     */
    private void buildCommands() {
        commands = new HashMap<String, ICloudWatchCommand>();

        commands.put("pushSelected", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                // Runs only when both the button marker and the comma-joined list of selected
                // series ids were posted.
                return getParameter("pushSelected") != null && getParameter("filtered[]") != null;
            }

            @Override
            public ResponsePage doCommand() {
                ResponsePage responsePage = null;

                // The ids arrive as one comma-separated string, for example "a,b,c" splits into
                // three keys. An empty segment matches no available series and is skipped below.
                String[] filteredKeys = parameters.get("filtered[]").split(",");
                List<Series<?>> filteredSeries = new ArrayList<Series<?>>();
                List<Series<?>> unavailable = new ArrayList<Series<?>>();

                for (String key : filteredKeys) {
                    // The key is looked up among available series. Ids that are not available
                    // produce neither a push nor an error; they are silently ignored.
                    Series<?> seriesForKey = cloudWatchService.getAvailableSeries().get(key);

                    // Early exit check, to determine if a series is already present in the CloudWatch
                    // series map.
                    if (seriesForKey != null && cloudWatchService.getCloudWatchSeries().get(seriesForKey.getId()) != null) {
                        // Return immediately.
                        return new ResponsePage("Error", "One of your selected metric(s) is already being sent to AWS CloudWatch", ResponsePage.ResponseType.Error);
                    }

                    // The same seriesPrefix text is validated again for every matched key, so a
                    // rejection at any key aborts the whole request before anything is pushed.
                    if (seriesForKey != null) {
                        // The raw text, with placeholders such as {hostname} intact, is what gets
                        // stored on the series. Only the macro-expanded copy is validated, and the
                        // display code expands it again when the table is drawn.
                        String originalDimensions = parameters.get("seriesPrefix");
                        String awsDimensions = parameters.get("seriesPrefix");
                        awsDimensions = cloudWatchService.getUtilities().replaceMacros(awsDimensions);

                        ResponsePage validationResponse = cloudWatchService.validDimensions(awsDimensions);

                        if (!validationResponse.isSuccess()) {
                            // Returning the validation page ends the command early, so no series
                            // from this request reaches pushToCloudWatch.
                            return validationResponse;
                        }

                        // A series whose numeric aggregators are off is collected for the warning
                        // instead of being pushed. The other selected series are still pushed.
                        if (!seriesForKey.areNumericsActive()) {
                            unavailable.add(seriesForKey);
                        } else {
                            // The AWS metric name starts out as the series' own name. The
                            // dimensions are stored unexpanded, as described above.
                            seriesForKey.setAWSSeriesName(seriesForKey.getName());
                            seriesForKey.setAWSDimensions(originalDimensions);
                            filteredSeries.add(seriesForKey);
                        }
                    }
                }

                // Called even when nothing qualified, in which case an empty list is passed.
                cloudWatchService.pushToCloudWatch(filteredSeries);

                if (unavailable.isEmpty()) {
                    // The counts are read after the push, so they include the new series. For
                    // example, 2 added with 3 already sent and 40 available reads "2 metric(s)
                    // have been added. You are now sending 5 / 40".
                    responsePage = new ResponsePage("Added metrics",
                            filteredSeries.size() + " metric(s) have been added. You are now sending " +
                                    cloudWatchService.getCloudWatchSeries().size() + " / " +
                                    cloudWatchService.getAvailableSeries().size() + " metric(s) to AWS CloudWatch.",
                            ResponsePage.ResponseType.Info);
                } else {
                    // Builds "[name,id]," for each skipped series, then drops the final comma. For
                    // example, two skipped series give "[cpu,c1],[mem,m1]". The list is non-empty
                    // in this branch, so there is always a comma to trim.
                    StringBuilder sb = new StringBuilder();
                    for (Series<?> series : unavailable) {
                        sb.append("[")
                                .append(series.getName())
                                .append(",")
                                .append(series.getId())
                                .append("]")
                                .append(",");
                    }
                    sb.setLength(sb.length() - 1);

                    // The warning replaces the success summary, even though the qualifying series
                    // were pushed above.
                    responsePage = new ResponsePage("Warning",
                            String.format("%d series were unable to be added to AWS CloudWatch as their numeric aggregators are not enabled. %s", unavailable.size(), sb
                                    .toString()),
                            ResponsePage.ResponseType.Info
                    );
                }

                return responsePage;
            }
        });

        commands.put("removedMetric", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removedMetric") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Removes a single pushed series by the id posted in the parameter. Returning null
                // ends the command loop, and the page is drawn without a message.
                cloudWatchService.removeSeries(getParameter("removedMetric"));

                return null;
            }
        });

        commands.put("removedFailedMetric", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removedFailedMetric") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Removes one entry from the failed list, which holds saved series that could not
                // be loaded.
                cloudWatchService.removeFailedSeries(getParameter("removedFailedMetric"));

                return null;
            }
        });

        commands.put("removedStaleMetric", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removedStaleMetric") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Removes one id from the set of stale series.
                cloudWatchService.removeStaleSeries(getParameter("removedStaleMetric"));
                return null;
            }
        });

        commands.put("removeAll", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removeAll") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Stops sending every series currently pushed to CloudWatch.
                cloudWatchService.removeAllSeries();
                return null;
            }
        });

        commands.put("removeAllFailed", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removeAllFailed") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Passes the service's own failed-series map back to it, so every failed entry is
                // cleared in one call.
                cloudWatchService.removeFailedSeries(cloudWatchService.getFailedSeries());
                return null;
            }
        });

        commands.put("removeAllStale", new ICloudWatchCommand() {
            @Override
            public boolean conditionsMet() {
                return getParameter("removeAllStale") != null;
            }

            @Override
            public ResponsePage doCommand() {
                // Clears every stale series in one call.
                cloudWatchService.removeAllStale();
                return null;
            }
        });
    }

    /**
     * Returns null when the parameter was not posted, otherwise its value. The commands use this
     * null to decide whether they apply.
     */
    private String getParameter(String parameter) {
        if (!parameters.containsKey(parameter)) {
            return null;
        }
        return parameters.get(parameter);
    }

    /**
     * Builds the full page description and stores it as JSON. responsePage may be null, for
     * example when a non-admin views the page or when a remove command ran.
     */
    private void buildPage(ResponsePage responsePage) {
        PageBuilder pageBuilder = new PageBuilder("ui", "AWS CloudWatch Metrics");

        pageBuilder.setResponse(responsePage);
        //////////////////
        // Page links and resources
        //////////////////
        pageBuilder.addJsSource(buildBundleResourceLink("/functions.js"));
        pageBuilder.addCssSource(buildBundleResourceLink("/styling.css"));

        //////////////////
        // Metrics Settings
        //////////////////
        FormSectionBuilder metricSelectionFSB = new FormSectionBuilder(
                new FormSection("cloudwatch_metrics_settings_form",
                        "Metric Selection", "The settings for pushing metrics to AWS CloudWatch can be configured using this form")
        );

        // Options for the multi-select, keyed by series id and labelled "name - description". For
        // example, a series named cpu with description "CPU usage" shows as "cpu - CPU usage".
        Map<String, String> values = new HashMap<String, String>();

        Map<String, Series<?>> cloudWatchServiceAvailableSeries = cloudWatchService.getAvailableSeries();
        // Locks the service's map while copying from it, so a concurrent change to the available
        // series cannot disturb the iteration.
        synchronized (cloudWatchServiceAvailableSeries) {
            for (Series<?> series : cloudWatchServiceAvailableSeries.values()) {
                values.put(series.getId(), String.format("%s - %s", series.getName(), series.getDescription()));
            }
        }

        TextField searchField =
                metricSelectionFSB.addTextField("cloudwatch_series_filter", "Filter Available Series",
                        "The Available Series list below can be filtered by entering search terms into this box. FusionReactor will attempt" +
                                " to find matches that are in both the name and description of the series.");
        // Filtering is done in the browser by the named event function. The server always sends
        // the full list of options.
        searchField.setEventFunction("addListenerToFilter");

        SelectField sf = new SelectField("cloudwatch_series_selector", values,
                "Available Series", "", "Hold ctrl to select multiple series"
        );

        // Several series can be selected at once, and the selected ids travel together to
        // pushSelected.
        sf.setMultiple(true);

        metricSelectionFSB.getSection().addField(sf);

        // The dimensions field is prefilled from the configured cloudwatch_aws_dimensions value,
        // so each push starts from the configured default.
        metricSelectionFSB.addTextField("cloudwatch_series_seriesprefix", "AWS CloudWatch Dimensions",
                "Dimensions are used to group series together and you can enter up to eight custom dimensions. The dimensions " +
                        "that you enter must be in a key=value pair and are delimited by a comma (,) character." +
                        "<br><br>" +
                        "An example of a single custom dimension can be seen below.<br>" +
                        "<style='font-color: red'>applicationName=FusionReactor</style>" +
                        "<br><br>" +
                        "An example of multiple custom dimensions can be seen below.<br>" +
                        "applicationName=FusionReactor,instanceName=server1" +
                        "<br><br>" +
                        "You can also make use of the placeholders that FusionReactor offer, and these values will be " +
                        "substituted when you decide to send the series to AWS CloudWatch. The following placeholders can " +
                        "be used." +
                        "<br><br>" +
                        "{hostname} - The hostname of the machine<br>" +
                        "{instancename} - The name of the FusionReactor instance." +
                        "<br><br>" +
                        "An example usage of these placeholders can be seen below.<br>" +
                        "instanceName={instancename},hostName={hostname},applicationName=FusionReactor",
                configuration.getValue("cloudwatch_aws_dimensions"));

        // The button has no server-side action here. Its event function posts the selection, which
        // is handled by the pushSelected command.
        ButtonField pushSelected = metricSelectionFSB.addButtonField("cloudwatch_button_push_selected", "Add to CloudWatch", "");
        pushSelected.setHideButtonLabel(true);
        pushSelected.setEventFunction("pushSelectedToCloudWatch");

        //////////////////
        // Metrics tables
        //////////////////

        Map<String, Series<?>> cloudWatchSeries = cloudWatchService.getCloudWatchSeries();

        // The description shows the pushed/available counts only when AWS is configured. Otherwise
        // it shows a link to the plugin's configuration page.
        if (configuration.configuredAWS()) {
            metricSelectionFSB.addDescriptionField(
                    "FusionReactor is sending " + cloudWatchSeries.size() +
                            " (of " + cloudWatchServiceAvailableSeries.size() + " available)" +
                            " metrics to AWS CloudWatch. Each metric sent may be billed by Amazon according to the current rate " +
                            "for CloudWatch Custom Metrics. Pricing for this service is available here: " +
                            "<a href='" +
                            "https://aws.amazon.com/cloudwatch/pricing/" +
                            "' target='_blank'>" +
                            "aws.amazon.com/cloudwatch/pricing/" +
                            "</a>",
                    "cloudwatch_metrics_table_description"
            );
        } else {
            metricSelectionFSB.addDescriptionField(
                    "AWS CloudWatch Metrics is currently disabled, or is otherwise incorrectly configured. The configuration can be " +
                            "verified using the <b>Configure</b> button above or by clicking <a href='" +
                            Link.reactorCommand("pluginConfig", "&id=fusionreactor-cloudwatch-plugin") +
                            "'>" +
                            "here" +
                            "</a>.",
                    "cloudwatch_metrics_table_description"
            );
        }

        pageBuilder.addSection(metricSelectionFSB.getSection());

        // Failed series are saved entries that could not be matched to a live series. They are
        // kept as SavedCloudWatchSeries rather than as Series.
        Map<String, SavedCloudWatchSeries> failedSeries = cloudWatchService.getFailedSeries();

        TabSectionBuilder seriesTabs = new TabSectionBuilder(
                new TabSection("cloudwatch_series_tabs", "")
        );

        TabPageBuilder availableSeriesTabBuilder = seriesTabs.addTabPage("cloudwatch_available_tab", "Available", "cloudwatch_available_tab");

        // The warning pointing to the Failed tab is shown only when AWS is configured and there is
        // something in that tab.
        if (!failedSeries.isEmpty() && configuration.configuredAWS()) {
            availableSeriesTabBuilder.addTextSection("Some of your saved series were not available when the CloudWatch plugin was " +
                    "started. Series may become available over time and will be added to this table, but some may not. It is " +
                    "recommended that you manage them manually in the <a href='" +
                    Link.reactorCommand("cloudwatch", "#tab-cloudwatch_failed_tab") +
                    "'>" +
                    "Failed" +
                    "</a> tab." ,
                    "cloudwatch_available_info span12 alert alert-warn center");
        }

        // The table is drawn when at least one series is being sent and either stale data is
        // allowed, or at least one pushed series is not stale. Otherwise the info text below is
        // shown.
        if (cloudWatchSeries != null &&
                !cloudWatchSeries.isEmpty() && (
                Boolean.parseBoolean(configuration.getValue("cloudwatch_stale_data"))
                        ||
                        (!Boolean.parseBoolean(configuration.getValue("cloudwatch_stale_data")))
                                && nonStaleSeries(cloudWatchSeries)
        )) {
            // Six columns, with widths given in the same order as the headers.
            TableSectionBuilder metricTable = availableSeriesTabBuilder.addTableSection("cloudwatch_metrics_table", "Metrics being sent to AWS CloudWatch", new String[]{"Metric Name", "Metric Description", "AWS Dimensions", "AWS Metric Name", "AWS Metric ID", "Last Value Sent"}, new double[]{15, 20, 10, 15, 20, 15});

            ButtonControl removeAllButton = metricTable.addTopButton("cloudwatch_metrics_table_removeall", "Remove all",
                    "metrics_table_remove_all");
            removeAllButton.setEventFunction("removeAllFromMetricsTable");
            for (Series<?> series : cloudWatchSeries.values()) {
                // The same stale filter applies to each row: with stale sending off, stale series
                // are left out here and listed in the Stale tab instead.
                if (Boolean.parseBoolean(configuration.getValue("cloudwatch_stale_data"))
                        ||
                        (!Boolean.parseBoolean(configuration.getValue("cloudwatch_stale_data")))
                                && !series.isStale()) {
                    // The last value is refreshed from the newest one-minute point's mean when one
                    // exists. Otherwise the series keeps whatever last value it already had.
                    if (series.getAggregator("1m").getNewestDataPoint() != null) {
                        series.setLastValue(series.getAggregator("1m").getNewestDataPoint().getPoint().getMean());
                    }

                    // Placeholders are expanded on each render, so a changed hostname or instance
                    // name shows up without re-adding the series.
                    String awsDimensions = cloudWatchService.getUtilities().replaceMacros(series.getAWSDimensions());

                    String dimensions = null;
                    // Validation is on when the system property is absent or is "true". With
                    // validation on, the dimensions are parsed and reformatted; with it off, the
                    // expanded text is shown as entered.
                    if (System
                            .getProperty("fr.cloudwatch.dimension.validation") == null ||
                            Boolean.parseBoolean(System.getProperty("fr.cloudwatch.dimension.validation"))) {
                        // An empty dimension string shows the fixed placeholder text rather than
                        // being parsed.
                        if (awsDimensions.isEmpty()) {
                            dimensions = "No dimensions specified";
                        } else {
                            dimensions = getUIDimensions(cloudWatchService.getMatchedDimensions(awsDimensions));
                        }
                    } else {
                        dimensions = awsDimensions;
                    }

                    String id = series.getId();
                    Row row = new Row(id);
                    row.addCell(new Cell(series.getName()));
                    row.addCell(new Cell(series.getDescription()));
                    row.addCell(new Cell(dimensions));
                    row.addCell(new Cell(series.getAWSMetricName()));
                    row.addCell(new Cell(series.getId()));
                    row.addCell(new Cell(Double.toString(series.getLastValue())));

                    // The button id and the id passed to the event function match, and both are
                    // derived from the series id.
                    ButtonControl remove = new ButtonControl(series.getId() + "_remove", "Remove", "", IControl.Icon.remove);
                    remove.setEventFunction("removeMetricFromCloudWatch", series.getId() + "_remove");
                    row.addAction(remove);

                    metricTable.addRow(row);
                }
            }
        } else {
            availableSeriesTabBuilder.addTextSection("You are not currently sending any series to AWS. When series are being sent to " +
                "AWS CloudWatch, a table will appear here with more information.",
                "cloudwatch_available_info span12 alert alert-info center");
        }

        // Stale ids are resolved against the pushed series map to fill the rows of the Stale tab.
        Set<String> staleSeries = cloudWatchService.getStaleSeries();
        if (!staleSeries.isEmpty()) {
            // The tab label carries the count, for example "Stale (3)".
            TabPageBuilder staleSeriesTabBuilder = seriesTabs.addTabPage("cloudwatch_stale_tab", "Stale (" + staleSeries.size() + ")", "cloudwatch_stale_tab");

            staleSeriesTabBuilder.addTextSection(String.format("You have %d series that will not be sent to AWS CloudWatch as you have turned Stale Data sending off. FusionReactor will attempt to recover these metrics and automatically start sending them, but they may never become available again. You may wish to remove them manually. If they are not removed, they  will remain here forever.",
                staleSeries.size()), "cloudwatch_stale_info span12 alert alert-info center");

            TableSectionBuilder staleMetricTable = staleSeriesTabBuilder.addTableSection("cloudwatch_stale_metrics_table", "Stale series", new String[]{"AWS Metric Id", "AWS Dimensions", "AWS Metric Name"}, new double[]{35, 20, 35});

            ButtonControl removeAllStale = staleMetricTable.addTopButton("cloudwatch_stale_metrics_table_removeall", "Remove all stale",
                "stale_metrics_table_remove_all");
            removeAllStale.setEventFunction("removeAllFromStaleMetricsTable");

            // Each row shows the stored, unexpanded dimensions rather than the macro-expanded form
            // used in the Available tab.
            for (String seriesId : staleSeries) {
                Series<?> series = cloudWatchSeries.get(seriesId);

                String id = series.getId();
                Row row = new Row(id);
                row.addCell(new Cell(id));
                row.addCell(new Cell(series.getAWSDimensions()));
                row.addCell(new Cell(series.getAWSMetricName()));

                ButtonControl remove = new ButtonControl(id + "stale_remove", "Remove", "", IControl.Icon.remove);
                remove.setEventFunction("removeStaleMetricFromCloudWatch", id + "_stale_remove");
                row.addAction(remove);

                staleMetricTable.addRow(row);
            }
        }

        // The Failed tab and its Remove-all button are added only when there are failed entries.
        if (failedSeries.size() > 0) {
            TabPageBuilder failedSeriesTabBuilder = seriesTabs.addTabPage("cloudwatch_failed_tab", "Failed (" + failedSeries.size() + ")", "cloudwatch_failed_tab");

            failedSeriesTabBuilder.addTextSection(String.format("You have %d series that cannot be sent to AWS CloudWatch as they are not available. FusionReactor will attempt to recover these metrics and automatically start sending them, but they may never become available again. You may wish to remove them manually. If they are not removed, they  will remain here forever.",
                    failedSeries.size()), "cloudwatch_failed_info span12 alert alert-info center");

            TableSectionBuilder failedMetricTable = failedSeriesTabBuilder.addTableSection("cloudwatch_failed_metrics_table", "Saved metrics that could not be loaded", new String[]{"AWS Metric Id", "AWS Dimensions", "AWS Metric Name"}, new double[]{35, 20, 35});

            ButtonControl removeAllFailed = failedMetricTable.addTopButton("cloudwatch_failed_metrics_table_removeall", "Remove all failed",
                    "failed_metrics_table_remove_all");
            removeAllFailed.setEventFunction("removeAllFromFailedMetricsTable");

            if (!failedSeries.isEmpty()) {

                // Rows are keyed by the map key, and the cells come from the saved record's own
                // fields.
                for (Map.Entry<String, SavedCloudWatchSeries> series : failedSeries.entrySet()) {
                    String id = series.getKey();
                    Row row = new Row(id);

                    row.addCell(new Cell(series.getValue().seriesId));
                    row.addCell(new Cell(series.getValue().awsDimensions));
                    row.addCell(new Cell(series.getValue().awsSeriesName));

                    ButtonControl remove = new ButtonControl(id + "failed_remove", "Remove", "", IControl.Icon.remove);
                    remove.setEventFunction("removeFailedMetricFromCloudWatch", id + "_failed_remove");
                    row.addAction(remove);

                    failedMetricTable.addRow(row);
                }
            }
        }

        // The tab section is added after the form section, so tabs appear below the metric
        // selection form.
        pageBuilder.addSection(seriesTabs.getSection());
        // Links to the plugin configuration page, the same target as the link in the "not
        // configured" description.
        pageBuilder.addTopButton("cloudwatch_configure_button", "Configure", Link.reactorCommand("pluginConfig&id=fusionreactor-cloudwatch-plugin"));
        pageBuilder.addSetHomePageButton();
        pageBuilder.addRefreshButton();

        ////////////////////////////////////////////
        // Done! Set constructed page as our page.
        ////////////////////////////////////////////
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Returns true if any series is not stale, and false for an empty map. The loop keeps scanning
     * after the first match but gives the same result.
     */
    private boolean nonStaleSeries(Map<String, Series<?>> series) {
        boolean available = false;
        for (Series<?> s : series.values()) {
            if (!s.isStale()) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Joins matched dimension pairs as key=value separated by commas and drops the trailing comma.
     * For example, {app=FR, host=s1} becomes "app=FR,host=s1", in the map's iteration order.
     */
    private String getUIDimensions(Map<String, String> matches) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : matches.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }

        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    @Override
    protected String getPageUrlId() {
        // This id is the command used in the Failed-tab link, which points back to this page.
        return "cloudwatch";
    }

    @Override
    protected String getRequiredUserLevel() {
        // This base access level is checked before the instance-administrator test in doCommand.
        return "manager";
    }

    protected void bindCloudWatchService(ICloudWatchServiceInternal cloudWatchService) {
        this.cloudWatchService = cloudWatchService;
    }

    /**
     * The field is cleared only if the departing service is the one held, so a replacement bound
     * before the old one is unbound is kept.
     */
    protected void unbindCloudWatchService(ICloudWatchServiceInternal cloudWatchService) {
        if (this.cloudWatchService == cloudWatchService) {
            this.cloudWatchService = null;
        }
    }


    protected void bindConfiguration(ICloudWatchConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(ICloudWatchConfiguration configuration) {
        // Same guard as for the service: a newer configuration that is already bound is not
        // cleared.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
