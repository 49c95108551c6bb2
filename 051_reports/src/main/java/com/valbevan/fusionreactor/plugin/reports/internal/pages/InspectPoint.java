/*
 * Serves the "irdp" page, which shows every stored field of one saved data point as a single
 * headerless table. The point is loaded from the data store by the id in the request, which
 * CurrentPoint's DataStore section supplies through its Inspect action. The rows mirror
 * CurrentPoint's stored, calculated and outage sections and add the point's closed time; the last
 * outage comes from CurrentPoint.getLastDown. The data store and configuration arrive through
 * dynamic optional bindings.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.pages;

import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.MathAggregate;
import com.valbevan.fusionreactor.plugin.reports.Outage;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.formatDataTime;
import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.formatLongAsUpTimeString;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class InspectPoint extends PageContributorImpl {

    /**
     * Both references are optional and dynamic, and the bind/unbind pairs below keep these
     * volatile fields current for request threads.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IDataStore dataStore;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IReportConfiguration reportConfiguration;

    /**
     * Builds the page for one request; a bound data store is required.
     */
    protected void doCommand() throws Exception {
        final PageBuilder builder = new PageBuilder(getPageUrlId(), "Inspect Point");

        // The id is turned into text and parsed as a long: id "42" loads point 42, while a missing
        // id becomes "null" and Long.valueOf throws NumberFormatException.
        Object id = parameters.get("id");

        DailyData currentPoint = dataStore.loadData(Long.valueOf(String.valueOf(id)));

        // One table holds everything, without a header, so rows of two and of four cells share it.
        final TableSectionBuilder stored = builder.addTableSection("_tbl");
        stored.setShowHeader(false);

        // When the store returns no point for the id, the table stays empty and is the page's only
        // section.
        if (currentPoint != null) {

            long heartBeat = currentPoint.getHeartBeat();


            stored.addRow("ID: ", String.valueOf(currentPoint.getId()));
            stored.addRow("Date: ", currentPoint.getDate().getTime().toString());
            stored.addRow("StartTime: ", String.valueOf(currentPoint.getServerStart()));
            stored.addRow("Formatted StartTime: ", formatDataTime(new Date(currentPoint.getServerStart())));
            // A saved point is shown with its closed date, both as raw milliseconds and formatted;
            // CurrentPoint's live view has no such row.
            stored.addRow("ClosedTime: ", String.valueOf(currentPoint.getClosedDate().getTimeInMillis()));
            stored.addRow("Formatted ClosedTime: ", formatDataTime(currentPoint.getClosedDate().getTime()));
            stored.addRow("=============================", "==============================");
            stored.addRow("Heartbeat: ", String.valueOf(heartBeat));
            stored.addRow("Formatted Heartbeat: ", formatDataTime(new Date(heartBeat)));
            stored.addRow("Downtime: ", String.valueOf(currentPoint.getDowntime()));
            // Reuses CurrentPoint's rule: the outage that sorts last, or "never" when there are
            // none.
            Outage lastDown = CurrentPoint.getLastDown(currentPoint);
            if (lastDown == null) {
                stored.addRow("Last Down: ", "never");
            } else {
                stored.addRow("Last Down: ", formatDataTime(new Date(lastDown.getStartTime())));
            }

            stored.addRow("Aggregate Data", "==============================");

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

            // The custom rows are labelled with the configured custom ids when configuration is
            // bound, and with fixed labels otherwise.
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


            // The calculated values, which CurrentPoint places in a separate table, are appended
            // to this one.
            stored.addRow("Formatted Downtime: ", formatLongAsUpTimeString(currentPoint.getDowntime()));
            stored.addRow("UpTime: ", String.valueOf(currentPoint.getUptime()));
            stored.addRow("Formatted Uptime: ", formatLongAsUpTimeString(currentPoint.getUptime()));
            stored.addRow("UpTime Percentage: ", String.valueOf(currentPoint.getUptimePercentage()));

            // A label row marks where the outage rows begin.
            stored.addRow("Outages", "");
            List<Outage> pointOutages = currentPoint.getOutages();
            for (Outage outage : pointOutages) {
                RowBuilder rowBuilder =
                        stored.addRow(String.valueOf(new Date(outage.getStartTime())),
                                String.valueOf(new Date(outage.getEndTime())),
                                formatLongAsUpTimeString(outage.getDuration()),
                                outage.getReason());
                // Each outage row has four cells: start, end, duration and reason. A running
                // outage's cells get the "error" class.
                rowBuilder.setCellClasses(outage.isRunning() ? "error" : "");
            }

        }

        // Serialized once every row has been added, even when the table is empty.
        setPageString(builder.toJSONString());
    }

    protected String getPageUrlId() {
        return "irdp";
    }

    protected void bindDataStore(final IDataStore service) {
        dataStore = service;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement that was
     * already bound is kept.
     */
    protected void unbindDataStore(final IDataStore service) {
        if (dataStore == service) {
            dataStore = null;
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

}
