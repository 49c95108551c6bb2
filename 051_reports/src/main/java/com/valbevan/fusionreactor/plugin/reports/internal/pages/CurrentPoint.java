/*
 * Serves the "crdp" diagnostics page and handles that page's own button commands. The page shows
 * the report plugin's live data point, its configuration, the registered reports and the saved
 * points, built as a JSON page description. The four services arrive through dynamic optional
 * bindings, so each request checks each one for null and shows an alert section in place of its
 * data. IImmediateReport services are not bound; they are looked up from the bundle context into a
 * shared list, which is refreshed on activation, on each page build and before each send. A
 * request with "cmd" runs only doCmd; otherwise the send and togglelog parameters are acted on
 * first and the full page is built afterwards, so the page shows their effect.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.pages;

import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportDataProvider;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;
import com.valbevan.fusionreactor.plugin.reports.MathAggregate;
import com.valbevan.fusionreactor.plugin.reports.Outage;
import com.valbevan.fusionreactor.plugin.reports.internal.IImmediateReport;
import com.valbevan.fusionreactor.plugin.reports.internal.ReportLoggerImpl;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.AbstractReport;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.formatDataTime;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.formatLongAsUpTimeString;
import static com.valbevan.fusionreactor.plugin.template.helper.Link.reactorCommand;

/**
 * All references are optional, so the component can activate at once; it reads no configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CurrentPoint extends PageContributorImpl {

    /**
     * Each service reference is optional and dynamic: SCR may bind, replace or unbind it while
     * requests run, through the bind/unbind pairs below. Volatile makes each request read the
     * latest binding, and null means the service is absent.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IReportDataProvider dataProvider;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IReportConfiguration reportConfiguration;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IReportTracker reportTracker;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IDataStore dataStore;

    /**
     * getReports clears and refills this same instance rather than replacing it, so doCommand's
     * local alias to it sees each refill.
     */
    private final List<IImmediateReport> iImmediateReports = new ArrayList<>();
    /**
     * Set in activate and used by getReports for the bundle context, so it must be assigned before
     * the first lookup.
     */
    private ComponentContext component;


    @Activate
    @Override
    protected void activate(ComponentContext component) {
        // Must come before getReports, which dereferences this field.
        this.component = component;
        getReports();
        super.activate(component);
    }

    /**
     * Rebuilds the immediate-report list from every registered IImmediateReport service, with no
     * filter. The only checked exception comes from the lookup itself, before the loop, so on
     * failure the trace is printed and the list is left empty.
     */
    private void getReports() {
        iImmediateReports.clear();

        try {
            Collection<ServiceReference<IImmediateReport>> serviceReferences = component.getBundleContext()
                    .getServiceReferences(IImmediateReport.class, null);

            for (ServiceReference<IImmediateReport> serviceReference : serviceReferences) {
                IImmediateReport service = component.getBundleContext().getService(serviceReference);
                // The class name of each service object later becomes its send-button id.
                iImmediateReports.add(service);
            }

        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the whole page for one request. A "cmd" request short-circuits to doCmd. Otherwise
     * the send and toggle actions run first, then each section is added in page order, and the
     * result is serialized at the end.
     */
    protected void doCommand() throws Exception {
        if (parameters.containsKey("cmd")) {
            doCmd();
            return;
        }
        ResponsePage response = null;
        // Aliases the shared list; the getReports calls in findReport and further down refill this
        // same list, so the alias always shows the latest lookup.
        List<IImmediateReport> immediateReports = iImmediateReports;

        // The report id is the short class name, leading dot included, that the send buttons below
        // put in the URL. Sending before building lets the returned page carry the success or
        // error response.
        if (parameters.containsKey("send")) {
            Object reportId = parameters.get("report_id");

            final IImmediateReport report = findReport((String) reportId);

            // An empty list and an id that matches no registered report give the same error
            // response.
            if (immediateReports.size() == 0 || report == null) {
                response = ResponsePage.errorResponse("No IImmediateReport registered!");
            }
            else {
                // The report receives the data provider as bound at this moment.
                report.sendNow(dataProvider);
                response = ResponsePage.successResponse("Message sent");
            }
        }

        if (parameters.containsKey("togglelog")) {
            // Flips a static flag shared with ReportLoggerImpl, so the change holds for every page
            // and logger until toggled again; the config table below shows the new value.
            ReportLoggerImpl.forceLog = !ReportLoggerImpl.forceLog;
        }

        final PageBuilder builder = new PageBuilder(getPageUrlId(), "Current DataPoint Overview");
        builder.addRefreshControl(PageBuilder.RefreshValue.Five);

        ButtonControl forceLog = builder.addTopButton("_force_log", "Toggle Force Log", null);
        // The toggle runs as a background command on this same page id, and "&togglelog" is the
        // parameter checked above.
        forceLog.setEventFunction("backgroundCmd", reactorCommand(getPageUrlId(), "&togglelog"));

        if (reportConfiguration == null) {
            builder.addTextSection("The IReportConfiguration service is not available.",
                    " center alert alert-error");
        }

        if (dataProvider == null) {
            builder.addTextSection("The IReportDataProvider service is not available.",
                    " center alert alert-error");
        }

        if (reportTracker == null) {
            builder.addTextSection("The IReportTracker service is not available.", " center alert alert-error");
        }

        if (dataStore == null) {
            builder.addTextSection("The IDataStore service in not available.", " center alert alert-error");
        }

        // Refreshes the shared list so the emptiness check and the send buttons below include
        // reports registered since activation.
        getReports();

        if (immediateReports.size() == 0) {
            builder.addTextSection("The IImmediateReport service is not available.",
                    " center alert alert-error");
        }

        builder.setResponse(response);

        for (final IImmediateReport iImmediateReport : immediateReports) {

            String className = iImmediateReport.getClass().getName();
            // The substring starts at the last dot and so keeps it: "a.b.MailReport" gives
            // ".MailReport". findReport derives names the same way, and the two must stay in step
            // for a send to find its report.
            final String name = className.substring(className.lastIndexOf('.'));
            // Every report button shares the id "_send_now"; only the label and the URL differ.
            final ButtonControl send_now = builder.addTopButton("_send_now", "Send Now (" + name + ")", null);

            send_now.setEventFunction("backgroundCmd", reactorCommand(getPageUrlId(), "&send&report_id=" + name));
        }

        ButtonControl config = builder.addTopButton("_config", "Config", null);
        config.setEventFunction("doCommand", reactorCommand("pluginConfig", "&id=fr-reports-plugin"));

        ButtonControl log = builder.addTopButton("_log", "Log File", null);
        log.setEventFunction("doCommand", reactorCommand("logs", "&log=plugin-fr-reports-plugin"));

        // The sections appear in this order. Each shows "No Data available" when nothing is added,
        // for example when the data provider is unbound.
        final TableSectionBuilder configSection = builder.addTableSection("table_conf", "Configuration");
        final TableSectionBuilder times = builder.addTableSection("table_t", "Schedule");
        final TableSectionBuilder stored = builder.addTableSection("table_s", "Stored Values");
        final TableSectionBuilder calculated = builder.addTableSection("table_c", "Calculated Values");
        final TableSectionBuilder outages = builder.addTableSection("table_o", "Outages");

        configSection.setEmptyMessage("No Data available");
        times.setEmptyMessage("No Data available");
        stored.setEmptyMessage("No Data available");
        calculated.setEmptyMessage("No Data available");
        outages.setEmptyMessage("No Data available");

        // Config Section

        configSection.addRow("Force logging: ", String.valueOf(ReportLoggerImpl.forceLog));
        if (reportConfiguration != null) {
            configSection.addRow("Active: ", String.valueOf(reportConfiguration.isActive()));
            // Hour and minute are joined from the raw configuration strings without padding, so
            // "9" and "5" show as "9:5".
            configSection.addRow("Send time: ", reportConfiguration.getValue("sendhour") + ":" + reportConfiguration.getValue("sendmin"));
            configSection.addRow("End time: ", reportConfiguration.getValue("endhour") + ":" + reportConfiguration.getValue("endmin"));

            // Per-report rows need both the configuration and the tracker; when only the tracker
            // is missing, a single marker row is shown.
            if (reportTracker != null) {
                Collection<IReport> reports = reportTracker.getReports();
                for (IReport report : reports) {
                    configSection.addRow(report.getDisplayName(), "=============");
                    configSection.addRow("Active: ", String.valueOf(reportConfiguration.isActive(report.getId())));
                    configSection.addRow("Recipients: ", Arrays.toString(reportConfiguration
                            .recipientsFor(report.getId())));

                    // Only AbstractReport subclasses expose an aggregate; its mean is shown as the
                    // report's process time in ms.
                    if (report instanceof AbstractReport) {
                        AbstractReport aReport = (AbstractReport) report;
                        MathAggregate aggregate = aReport.getAggregate();
                        configSection.addRow("Process Time: ", String.valueOf(aggregate.getMean()) + " ms");
                    }
                }
            } else {
                configSection.addRow("Report tracker is unavailable", "==============");
            }
        }

        // Time Section
        if (dataProvider != null && dataProvider.getCurrentPoint() != null) {

            // getCurrentPoint is fetched once more after the null check, and everything below uses
            // this local.
            DailyData currentPoint = dataProvider.getCurrentPoint();

            long heartBeat = currentPoint.getHeartBeat();
            long now = System.currentTimeMillis();
            long timeSinceLast = now - heartBeat;
            // Assumes a 60-second heartbeat cycle. A heartbeat 20,000 ms ago gives 60,000 - 20,000
            // = 40,000 ms till the next one; once more than a minute has passed, the value is
            // negative.
            long timeTillNext = 60000L - timeSinceLast;

            times.addRow("Time since last", formatLongAsUpTimeString(timeSinceLast));
            times.addRow("Time till next", formatLongAsUpTimeString(timeTillNext));


            stored.addRow("ID: ", String.valueOf(currentPoint.getId()));
            stored.addRow("Date: ", currentPoint.getDate().getTime().toString());
            stored.addRow("StartTime: ", String.valueOf(currentPoint.getServerStart()));
            stored.addRow("Formatted StartTime: ", formatDataTime(new Date(currentPoint.getServerStart())));
            stored.addRow("=============================", "==============================");
            stored.addRow("Heartbeat: ", String.valueOf(heartBeat));
            stored.addRow("Formatted Heartbeat: ", formatDataTime(new Date(heartBeat)));
            stored.addRow("Downtime: ", String.valueOf(currentPoint.getDowntime()));
            // getLastDown sorts the point's outages and returns the greatest, or null when there
            // are none.
            Outage lastDown = getLastDown(currentPoint);
            if (lastDown == null) {
                stored.addRow("Last Down: ", "never");
            } else {
                stored.addRow("Last Down: ", formatDataTime(new Date(lastDown.getStartTime())));
            }

            stored.addRow("Aggregate Data", "==============================");

            // Every aggregate key and every error key becomes its own row, in the map's iteration
            // order.
            Map<String, MathAggregate> aggregatedData = currentPoint.getAggregatedData();
            for (Map.Entry<String, MathAggregate> entry : aggregatedData.entrySet()) {
                stored.addRow(entry.getKey(), entry.getValue().toString());
            }

            stored.addRow("Error Data", "==============================");

            Map<String, MathAggregate> errors = currentPoint.getErrors();
            for (Map.Entry<String, MathAggregate> entry : errors.entrySet()) {
                // String.valueOf prints "null" for a null key or value, where the aggregate loop
                // above calls toString directly.
                stored.addRow(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            stored.addRow("Metrics", "==============================");

            stored.addRow("Web Request Metric:", String.valueOf(currentPoint.getWebMetrics()));
            stored.addRow("JDBC Request Metric:", String.valueOf(currentPoint.getJdbcMetrics()));
            stored.addRow("Total Session Metric:", String.valueOf(currentPoint.getSessions()));

            stored.addRow("Custom", "================================");

            // With configuration bound, the custom rows are labelled with the configured custom
            // ids; otherwise the fixed labels Custom1 to Custom3 are used.
            if (reportConfiguration != null) {
                String custom1 = reportConfiguration.getValue("customoneid");
                String custom2 = reportConfiguration.getValue("customtwoid");
                String custom3 = reportConfiguration.getValue("customthreeid");

                stored.addRow(custom1, String.valueOf(currentPoint.getCustom1()));
                stored.addRow(custom2, String.valueOf(currentPoint.getCustom2()));
                stored.addRow(custom3, String.valueOf(currentPoint.getCustom3()));

            }
            else {
                stored.addRow("Custom1", String.valueOf(currentPoint.getCustom1()));
                stored.addRow("Custom2", String.valueOf(currentPoint.getCustom2()));
                stored.addRow("Custom3", String.valueOf(currentPoint.getCustom3()));
            }



            // Calculated Section

            calculated.addRow("Formatted Downtime: ", formatLongAsUpTimeString(currentPoint.getDowntime()));
            // Uptime, downtime and the percentage come from DailyData; this page only formats
            // them.
            calculated.addRow("UpTime: ", String.valueOf(currentPoint.getUptime()));
            calculated.addRow("Formatted Uptime: ", formatLongAsUpTimeString(currentPoint.getUptime()));
            calculated.addRow("UpTime Percentage: ", String.valueOf(currentPoint.getUptimePercentage()));


            // Outages section
            List<Outage> pointOutages = currentPoint.getOutages();
            // Each outage becomes a four-cell row of start, end, duration and reason. The cells of
            // a running outage get the "error" class.
            for (Outage outage : pointOutages) {
                RowBuilder rowBuilder =
                        outages.addRow(String.valueOf(new Date(outage.getStartTime())),
                                String.valueOf(new Date(outage.getEndTime())),
                                formatLongAsUpTimeString(outage.getDuration()),
                                outage.getReason());
                rowBuilder.setCellClasses(outage.isRunning() ? "error" : "");
            }

        }

        // DataStore
        if (dataStore != null) {
            // Added last, and only when the store is bound, so without a store the section is
            // absent rather than empty.
            final TableSectionBuilder dataStoreTable = builder.addTableSection("_data_store", "DataStore");
            final IControl clear = dataStoreTable.addTopButton("_clear", "Clear Data", "");
            // The clear button sends "cmd" with ds=reset, which doCommand routes to doCmd before
            // any page building.
            clear.setEventFunction("backgroundCmd", reactorCommand(getPageUrlId(), "&cmd&ds=reset"));
            dataStoreTable.setEmptyMessage("There are no saved data points.");


            dataStoreTable.addRow("DataStore Size: ", String.valueOf(dataStore.size()));

            List<DailyData> points = dataStore.getPoints(-1);
            // Each saved point gets a row with its toString text and an Inspect action that opens
            // the "irdp" page, served by InspectPoint, with the point's id.
            for (DailyData point : points) {

                final RowBuilder rowBuilder = dataStoreTable.addRow(point.toString());

                rowBuilder.addAction("_inspect", "Inspect", IControl.Icon.check, reactorCommand("irdp", "&id=" + point.getId()));

            }
        }


        // The page reaches the caller only through setPageString, once every section has been
        // added.
        setPageString(builder.toJSONString());
    }

    /**
     * Handles background commands. A missing ds gives an error response and "reset" clears the
     * data store; any other ds value sets no page string.
     */
    private void doCmd() {
        Object ds = parameters.get("ds");
        if (ds == null) {
            setPageString(ResponsePage.errorResponse("Invalid command!").toJSONString());
            return;
        }

        if ("reset".equals(ds)) {
            dataStore.reset();
            setPageString(ResponsePage.successResponse("Data Store has been reset").toJSONString());
        }

    }

    /**
     * Returns the immediate report whose short class name, leading dot included, equals reportId,
     * or null if none matches. It refreshes the shared list first, so a report registered after
     * activation can be found; reportId must not be null.
     */
    private IImmediateReport findReport(String reportId) {
        getReports();

        for (IImmediateReport iImmediateReport : iImmediateReports) {
            String className = iImmediateReport.getClass().getName();
            final String name = className.substring(className.lastIndexOf('.'));

            if (reportId.equals(name)) {
                return iImmediateReport;
            }
        }
        return null;
    }

    /**
     * Returns the outage that sorts last by Outage's natural order, or null when the point has
     * none. Collections.sort reorders the list that getOutages returns, in place. InspectPoint
     * also uses this method.
     */
    public static Outage getLastDown(DailyData data) {
        List<Outage> outages = data.getOutages();
        if (outages.size() == 0) {
            return null;
        }

        Collections.sort(outages);

        return outages.get(outages.size() - 1);
    }

    /**
     * Page id for this page's own command URLs; the inspect action targets InspectPoint's "irdp"
     * instead.
     */
    protected String getPageUrlId() {
        return "crdp";
    }

    /**
     * Called by SCR with the new service. Under the dynamic policy a replacement can be bound
     * before the old service is unbound.
     */
    protected void bindDataProvider(final IReportDataProvider service) {
        dataProvider = service;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement that was
     * already bound is kept.
     */
    protected void unbindDataProvider(final IReportDataProvider service) {
        if (dataProvider == service) {
            dataProvider = null;
        }
    }

    protected void bindReportConfiguration(final IReportConfiguration service) {
        reportConfiguration = service;
    }

    protected void unbindReportConfiguration(final IReportConfiguration service) {
        if (reportConfiguration == service) {
            reportConfiguration = null;
        }
    }

    protected void bindReportTracker(final IReportTracker service) {
        reportTracker = service;
    }

    protected void unbindReportTracker(final IReportTracker service) {
        if (reportTracker == service) {
            reportTracker = null;
        }
    }

    protected void bindDataStore(final IDataStore service) {
        dataStore = service;
    }

    protected void unbindDataStore(final IDataStore service) {
        if (dataStore == service) {
            dataStore = null;
        }
    }
}
