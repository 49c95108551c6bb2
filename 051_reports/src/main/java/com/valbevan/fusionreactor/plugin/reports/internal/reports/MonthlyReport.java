/*
 * Builds the monthly e-mail report as an OSGi component that reuses the WeeklyReport flow and
 * overrides the steps that depend on the month. It loads the previous calendar month's unsent
 * points from the data store and drops filler points. It then fills an HTML template and adds two
 * pie-chart PNG attachments, one for status codes and one for traffic per weekday.
 * savePreviousEmailAggregate stores a month's aggregate as JSON under a ConfigurationAdmin PID,
 * and buildHTMLEmail reads it back through loadPreviousPoints as the comparison baseline. Services
 * are injected through the bind/unbind pairs and reach the base class through the getter
 * overrides.
 */
package com.valbevan.fusionreactor.plugin.reports.internal.reports;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.falsemustache.TemplateProcessor;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.mailer.EmailAttachment;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.MathAggregate;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidVersionDataException;
import com.valbevan.fusionreactor.plugin.reports.internal.email.EmailHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.general.DefaultPieDataset;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The report that collects a months worth of data points
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReport.class)
@Properties({
    // These component properties tie the service to the enterprise licence and the monthly name,
    // the same values getReportLicenseType and getId return in code.
    @Property(name = "license_key", value = "enterprise"),
    @Property(name = "service_name", value = "monthly")
})
public class MonthlyReport extends WeeklyReport {
    // Used as the ConfigurationAdmin PID under which the previous month's aggregate is stored, and
    // returned by getPid.
    private static final String PID = "com/valbevan/fusionreactor/plugin/reports/internal/reports/MonthlyReport";
    // Key in the PID's properties that holds the stored month aggregate as a JSON string.
    private static final String PREVIOUS_MONTH = "previous_month";
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILinkedHelpProvider help;

    // Used only to read and write this report's own PID configuration, which lets the previous
    // month's data outlive a restart.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configAdmin;

    // Optional and dynamic, so it can be bound, replaced or removed while the component runs;
    // volatile makes those changes visible to other threads, and getGCSConnector may return null.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ISignalConnectorFactory iSignalConnectorFactory;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportLogger reportLogger;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHTMLProvider ihtmlProvider;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportConfiguration reportConfiguration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportEMailSender iReportEMailSender;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration iConfiguration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IDataStore iDataStore;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion iVersion;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licenseService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITimeProvider timeProvider;

    @Override
    protected ILinkedHelpProvider getHelp() {
        return help;
    }

    @Override
    protected ISignalConnectorFactory getGCSConnector() {
        return iSignalConnectorFactory;
    }

    @Override
    protected IReportLogger getLogger() {
        return reportLogger;
    }

    @Override
    protected IHTMLProvider getHTMLProvider() {
        return ihtmlProvider;
    }

    @Override
    protected IReportConfiguration getReportConfig() {
        return reportConfiguration;
    }

    @Override
    protected IReportEMailSender getEmailSender() {
        return iReportEMailSender;
    }

    @Override
    protected IConfiguration getConfig() {
        return iConfiguration;
    }

    @Override
    protected IDataStore getDataStore() {
        return iDataStore;
    }

    @Override
    protected IVersion getVersion() {
        return iVersion;
    }

    @Override
    protected IODLicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    public ITimeProvider getTimeProvider() {
        return timeProvider;
    }

    @Override
    protected List<DailyData> loadPointsForEmail() {
        // The window runs from the first day of last month to the first day of this month; see
        // StartEndDates.
        StartEndDates startEndDates = new StartEndDates(getTimeProvider());

        // The -1 and getId() arguments are passed straight to the store together with the window
        // bounds.
        List<DailyData> unsentPoints = getDataStore().getUnsentPoints(-1, getId(), startEndDates.start, startEndDates.end);
        Iterator<DailyData> iterator = unsentPoints.iterator();
        // The list comes back from the store and is filtered in place through the iterator,
        // because removing during a for-each loop would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            DailyData next = iterator.next();
            if (next.getType() == DailyData.FILLER) {
                // skip points of type 2
                iterator.remove();
            }
        }
        return unsentPoints;
    }

    // Merges into the existing PID properties rather than replacing them, so other keys are kept;
    // if getProperties fell back to an empty table, the update writes only this key.
    private void saveOldData(DailyData dailyData) {
        Dictionary<String, Object> properties = getProperties();
        properties.put(PREVIOUS_MONTH, dailyData.toJSONString());
        update(properties);
    }

    @Override
    protected double calculateUptime(DailyData rawPoint, boolean sentAgo) {
        if (rawPoint == null) {
            return 0;
        }
        // Number of days in the point's month. Example: a 30-day month gives 30 * 86400000 =
        // 2,592,000,000 ms; 25,920,000 ms of downtime (7.2 hours) gives (2,592,000,000 -
        // 25,920,000) / 2,592,000,000 * 100 = 99.0.
        int actualMaximum = rawPoint.getDate().getActualMaximum(Calendar.DATE);
        // The long literal makes the multiplication run in long arithmetic.
        long maxUpTime = (actualMaximum * 86400000L);
        long downtime = rawPoint.getDowntime();
        double upTime = ((double) (maxUpTime - downtime) / maxUpTime) * 100;
        // Clamped to 0..100 so negative or oversized downtime cannot produce values outside a
        // percentage.
        if (upTime > 100) {
            return 100;
        } else if (upTime < 0) {
            return 0;
        } else {
            return upTime;
        }
    }

    @Override
    protected String getTemplatePath() {
        return "/reports/MonthlyReport.html";
    }

    @Override
    protected List<DailyData> loadPreviousPoints(List<DailyData> newPoints) {
        try {
            Dictionary<String, Object> properties = getProperties();
            if (properties == null) {
                return null;
            }
            Object previousMonth = properties.get(PREVIOUS_MONTH);
            if (previousMonth == null) {
                return null;
            }
            // The stored JSON must deserialize to a Map for the DailyData constructor; a DailyData
            // version or data error turns into null instead of stopping the report.
            Map map = (Map) SerializeJson.deSerializeJson(String.valueOf(previousMonth));
            DailyData dailyData = new DailyData(map);
            ArrayList<DailyData> dailyDatas = new ArrayList<DailyData>();
            dailyDatas.add(dailyData);
            return dailyDatas;
        } catch (InvalidVersionDataException e) {
            return null;
        } catch (InvalidReportDataException e) {
            return null;
        }
    }

    /**
     * Update the PID with the properties data
     *
     * @param properties the new properties
     */
    protected void update(Dictionary<String, Object> properties) {
        try {
            // Fetches the configuration object for the PID with a null bundle location and
            // replaces its properties with the given dictionary; an IOException is logged at debug
            // level only, so the save is lost without an error reaching the caller.
            configAdmin.getConfiguration(PID, null).update(properties);
        } catch (IOException e) {
            debug("Unable to save previous data.", e);
        }
    }

    /**
     * Get the existing config properties for this PID
     *
     * @return a dict of the properties
     */
    protected Dictionary<String, Object> getProperties() {
        // Never returns null: a configuration with no properties yet, or an IOException, yields an
        // empty Hashtable, so callers can put into the result without a check.
        try {
            Configuration configuration = configAdmin.getConfiguration(PID, null);
            Dictionary<String, Object> properties = configuration.getProperties();
            if (properties != null) {
                return properties;
            } else {
                return new Hashtable<String, Object>();
            }
        } catch (IOException e) {
            return new Hashtable<String, Object>();
        }
    }

    @Override
    protected Calendar calculateSendTime(DailyData newPoint) {
        Calendar dateOfPoint = newPoint.getDate();
        short sendHour = getReportConfig().getSendHour();
        short sendMinute = getReportConfig().getSendMinute();
        // Works on a clone so the point's own date is not changed.
        Calendar calendar = (Calendar) dateOfPoint.clone();
        calendar.set(Calendar.HOUR_OF_DAY, sendHour);
        calendar.set(Calendar.MINUTE, sendMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Example: a point dated 17 March with send time 08:30 becomes 1 March 08:30:00.000, then
        // 1 April 08:30:00.000 after the month is added.
        calendar.set(Calendar.DATE, 1);
        calendar.add(Calendar.MONTH, 1);
        getLogger().log(Level.FINEST, getId(), "Monthly SendTime calculated as: " + calendar.getTime());
        return calendar;
    }

    /**
     * Get a list of {@link com.valbevan.fusionreactor.mailer.EmailAttachment} that includes some images for the
     * email report
     *
     * @param pointsForEmail the list of points found for the email
     * @return a list of attachments
     */
    @Override
    public List<EmailAttachment> getGraphAttachments(List<DailyData> pointsForEmail) {
        // Appends to the list built by the parent, so the weekly graphs are kept and the two
        // monthly pie charts follow them.
        List<EmailAttachment> graphs = super.getGraphAttachments(pointsForEmail);
        // If PNG encoding fails, the build method returns null and this attachment is added with
        // null content.
        graphs.add(new EmailAttachment("metric_graph_response_code.png", "_metric_graph_response_code", buildResponseCodeGraph(pointsForEmail), "image/png"));
        graphs.add(new EmailAttachment("metric_graph_day_break.png", "_metric_graph_day_break", buildDayBreakDownGraph(pointsForEmail), "image/png"));
        return graphs;
    }

    // One slice per weekday, sized by the count of web metrics for that day across the month.
    protected JFreeChart getDayBreakDownGraph(List<DailyData> pointsForEmail) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        Map<String, DailyData> days = integratePointsByDay(pointsForEmail);
        // Slice order follows daysOfWeek for the configured "endofweek" value.
        String[] daysOfWeek = AbstractReport.daysOfWeek(getReportConfig().getValue("endofweek"));
        for (String day : daysOfWeek) {
            DailyData dailyData = days.get(day);
            // Days with no points still get a zero slice, so every weekday appears in the legend.
            if (dailyData == null) {
                dataset.setValue(StringUtils.toTitleCase(day), 0);
            } else {
                MathAggregate webMetrics = dailyData.getWebMetrics();
                dataset.setValue(StringUtils.toTitleCase(day), webMetrics.getCount());
            }
        }
        // No title, a legend, no tooltips and no URLs.
        JFreeChart chart = ChartFactory.createPieChart(null, dataset, true, false, false);
        Font verdana = new Font("Verdana", Font.PLAIN, 20);
        LegendTitle legend = chart.getLegend();
        legend.setItemFont(verdana);
        legend.setBorder(0, 0, 0, 0);

        final PiePlot plot = (PiePlot) chart.getPlot();
        plot.setLabelFont(verdana);
        plot.setNoDataMessage("No data available");
        plot.setCircular(true);
        plot.setLabelGap(0.02);
        // A null label generator removes the slice labels, so the legend alone names the slices.
        plot.setLabelGenerator(null);
        plot.setBackgroundPaint(Color.WHITE);
        // A background alpha of 0 makes the plot background fully transparent, whatever paint is
        // set above it.
        plot.setBackgroundAlpha(0);
        plot.setOutlineVisible(false);
        plot.setShadowXOffset(0d);
        plot.setShadowYOffset(0d);
        return chart;
    }

    private byte[] buildDayBreakDownGraph(List<DailyData> pointsForEmail) {
        try {
            // Renders a 500 x 500 image and returns its PNG bytes, or null when encoding throws
            // IOException.
            return ChartUtilities.encodeAsPNG(getDayBreakDownGraph(pointsForEmail).createBufferedImage(500, 500));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Integrate the points into one aggregate per day of the week
     *
     * @param pointsForEmail the points to use
     * @return a map of DailyData with day as key
     */
    protected Map<String, DailyData> integratePointsByDay(List<DailyData> pointsForEmail) {
        // Groups points by weekday and folds each group into one accumulator. Example: a 31-day
        // month that starts on a Monday gives five Mondays, Tuesdays and Wednesdays and four of
        // each other day.
        Map<String, DailyData> dailyDatas = new HashMap<String, DailyData>();

        for (DailyData dailyData : pointsForEmail) {
            // Calendar.DAY_OF_WEEK yields 1 to 7, which dayForIndex turns into the key string.
            int dayIndex = dailyData.getDate().get(Calendar.DAY_OF_WEEK);
            String dayOfWeek = AbstractReport.dayForIndex(dayIndex);
            DailyData existing = dailyDatas.get(dayOfWeek);
            if (existing == null) {
                // A fresh accumulator is created on a day's first point and takes that point's
                // server start; later points for the same day are only integrated into it.
                existing = new DailyData(-1, dailyData.getServerStart(), getReportConfig(), getTimeProvider());
                dailyDatas.put(dayOfWeek, existing);
            }
            existing.integrate(dailyData);
        }
        return dailyDatas;
    }

    // One slice per status-code key in the month's combined errors, sized by its count.
    protected JFreeChart getStatusCodeGraph(List<DailyData> pointsForEmail) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        DailyData monthData = integratePoints(pointsForEmail);
        Map<String, MathAggregate> errors = monthData.getErrors();
        ArrayList<String> keys = new ArrayList<String>(errors.keySet());
        // Keys are sorted as strings, so the slices appear in lexical order, for example "404"
        // before "500"; with no errors the dataset is empty and the plot shows its no-data
        // message.
        Collections.sort(keys);
        for (String key : keys) {
            MathAggregate mathAggregate = errors.get(key);
            dataset.setValue(key, mathAggregate.getCount());
        }

        JFreeChart chart = ChartFactory.createPieChart(null, dataset, true, false, false);
        Font verdana = new Font("Verdana", Font.PLAIN, 20);
        LegendTitle legend = chart.getLegend();
        legend.setItemFont(verdana);
        legend.setBorder(0, 0, 0, 0);

        final PiePlot plot = (PiePlot) chart.getPlot();
        plot.setLabelFont(verdana);
        plot.setNoDataMessage("No data available");
        plot.setCircular(true);
        plot.setLabelGap(0.02);
        plot.setLabelGenerator(null);
        plot.setBackgroundPaint(Color.WHITE);
        plot.setBackgroundAlpha(0);
        plot.setOutlineVisible(false);
        plot.setShadowXOffset(0d);
        plot.setShadowYOffset(0d);
        return chart;
    }

    private byte[] buildResponseCodeGraph(List<DailyData> pointsForEmail) {
        try {
            // Same rendering as the weekday chart: 500 x 500 PNG bytes, or null on IOException.
            return ChartUtilities.encodeAsPNG(getStatusCodeGraph(pointsForEmail).createBufferedImage(500, 500));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected boolean hasEnoughDataPoints(List<DailyData> pointsForEmail) {
        return pointsForEmail.size() > 0;
    }

    @Override
    protected String getPid() {
        return PID;
    }

    @Override
    protected String getReportLicenseType() {
        return "enterprise";
    }

    @Override
    public String getDisplayName() {
        return "Monthly Report";
    }

    @Override
    public String getId() {
        return "monthly";
    }

    @Override
    public String buildHTMLEmail(List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
        // newPoint is the whole month combined; the second aggregate is last month's stored data,
        // which can be absent when loadPreviousPoints returns null.
        DailyData newPoint = integratePoints(pointsForEmail);
        DailyData yesterday = integratePoints(loadPreviousPoints(pointsForEmail));

        HashMap<String, Object> data = new HashMap<String, Object>();
        // The date labels use a fresh window from the time provider, not the dates of the points
        // passed in.
        StartEndDates startEndDates = new StartEndDates(getTimeProvider());

        Calendar end = startEndDates.end;
        // end is the first day of the current month, so stepping back one day gives the last day
        // of the reported month. Example: on 15 March it is 1 March, so "todate" shows 28 or 29
        // February.
        end.add(Calendar.DATE, -1);

        data.put("todate", new SimpleDateFormat("EEEE, MMMM d, yyyy").format(end.getTime()));
        // Later putAll calls overwrite earlier ones if a key repeats, so the order of these steps
        // decides which value wins.
        data.putAll(processHeader(newPoint));
        data.putAll(processBody(newPoint, yesterday, attachmentFlags));
        data.putAll(processCustomBody(newPoint, yesterday, attachmentFlags));
        data.putAll(processOutages(newPoint, 10));
        data.putAll(processStatusCodes(newPoint));
        data.putAll(processMetaData());
        data.putAll(processDayTable(pointsForEmail));

        // "fulldate" is the first day of the reported month.
        data.put("fulldate", new SimpleDateFormat("EEEE, MMMM d, yyyy").format(startEndDates.start.getTime()));

        TemplateProcessor processor;
        try {
            // The template is read from the classpath at getTemplatePath; a failure is logged at
            // FINEST and null is returned instead of HTML.
            processor = new TemplateProcessor(getClass().getResourceAsStream(getTemplatePath()), data);
            return processor.process();
        } catch (TemplateException e) {
            getLogger().log(Level.FINEST, getId(), "Cannot send email, failed to process template.", e);
            return null;
        }
    }

    @Override
    protected void savePreviousEmailAggregate(List<DailyData> pointsForEmail) {
        // Any exception is caught so a failure to store the baseline only logs: a short message at
        // INFO and the stack trace at FINEST.
        try {
            saveOldData(integratePoints(pointsForEmail));
        } catch (Exception e) {
            getLogger().log(Level.INFO, getId(), "Unable to save data for previous month: " + e.getMessage());
            getLogger().log(Level.FINEST, getId(), "Unable to save data for previous month: " + e.getMessage(), e);
        }
    }

    // Builds the "$days" list for the template, with one row per weekday that has points and each
    // value preformatted as a string.
    protected Map<? extends String, ?> processDayTable(List<DailyData> pointsForEmail) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        ArrayList<Map<String, String>> maps = new ArrayList<Map<String, String>>();
        map.put("$days", maps);

        Map<String, DailyData> days = integratePointsByDay(pointsForEmail);

        // Indices 1 to 7 match the Calendar.DAY_OF_WEEK values used in integratePointsByDay, so
        // the same dayForIndex keys are looked up; days without points are skipped, not shown as
        // zero rows.
        for (int i = 1; i < 8; i++) {
            String dayOfWeek = AbstractReport.dayForIndex(i);
            DailyData dailyData = days.get(dayOfWeek);
            if (dailyData == null) {
                continue;
            }
            MathAggregate webMetrics = dailyData.getWebMetrics();
            MathAggregate jdbcMetrics = dailyData.getJdbcMetrics();
            Map<String, MathAggregate> errors = dailyData.getErrors();
            // Sums the error counts for keys selected with "5", shown in the "5XX" column.
            String sumOfErrors = Formatter.formatAsRoundedString(AbstractReport.sumOfErrorsLong(errors, "5"));

            Map<String, MathAggregate> aggregatedData = dailyData.getAggregatedData();
            // CPU and memory come from the aggregated-data map and may be missing, which shows
            // "n/a".
            MathAggregate cpu = aggregatedData.get("cpu");
            MathAggregate mem = aggregatedData.get("mem");

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("Day", StringUtils.toTitleCase(dayOfWeek));
            data.put("Web", webMetrics == null ? "n/a" : Formatter.formatAsRoundedString(webMetrics.getCount()));
            data.put("WebMean", webMetrics == null ? "n/a" : Formatter.round(String.valueOf(webMetrics.getMean())));
            data.put("JDBC", jdbcMetrics == null ? "n/a" : Formatter.formatAsRoundedString(jdbcMetrics.getCount()));
            data.put("JDBCMean", jdbcMetrics == null ? "n/a" : Formatter.round(String.valueOf(jdbcMetrics.getMean())));
            data.put("5XX", sumOfErrors);
            data.put("CPU", cpu == null ? "n/a" : Formatter.formatAsPercentage(cpu.getMean(), true));
            data.put("MEM", mem == null ? "n/a" : Formatter.round(String.valueOf(mem.getMean())));

            maps.add(data);
        }

        return map;
    }

    @Override
    protected EmailHelper.ITargetModifier getTargetModifier() {
        // Passes the number of days in the month as the point count.
        return new EmailHelper.TargetModifier(numberOfPoints());
    }

    @Override
    public int numberOfPoints() {
        // Days in the month of getTime(), for example 30 for April and 28 or 29 for February.
        return getTime().getActualMaximum(Calendar.DATE);
    }

    @Override
    protected String getHelpID() {
        return "fr.reports.monthly";
    }

    // All Binds and unbind are here

    @Override
    protected void bindHelp(ILinkedHelpProvider help) {
        // Each bind stores the injected service, and each unbind clears the field only when it
        // still holds that same instance, so a late unbind of a replaced service cannot wipe the
        // newer binding.
        this.help = help;
    }

    @Override
    protected void unbindHelp(ILinkedHelpProvider provider) {
        if (help == provider) {
            help = null;
        }
    }

    protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(ConfigurationAdmin admin) {
        if (configAdmin == admin) {
            configAdmin = null;
        }
    }

    protected void bindISignalConnectorFactory(ISignalConnectorFactory iSignalConnectorFactory) {
        // Being dynamic, this reference can be rebound while the component is active, which is why
        // the unbind compares before clearing.
        this.iSignalConnectorFactory = iSignalConnectorFactory;
    }

    protected void unbindISignalConnectorFactory(ISignalConnectorFactory factory) {
        if (this.iSignalConnectorFactory == factory) {
            this.iSignalConnectorFactory = null;
        }
    }

    @Override
    protected void bindReportLogger(IReportLogger reportLogger) {
        this.reportLogger = reportLogger;
    }

    @Override
    protected void unbindReportLogger(IReportLogger logger) {
        if (reportLogger == logger) {
            reportLogger = null;
        }
    }

    protected void bindIhtmlProvider(IHTMLProvider ihtmlProvider) {
        this.ihtmlProvider = ihtmlProvider;
    }

    protected void unbindIhtmlProvider(IHTMLProvider provider) {
        if (ihtmlProvider == provider) {
            ihtmlProvider = null;
        }
    }

    @Override
    protected void bindReportConfiguration(IReportConfiguration reportConfiguration) {
        this.reportConfiguration = reportConfiguration;
    }

    @Override
    protected void unbindReportConfiguration(IReportConfiguration configuration) {
        if (reportConfiguration == configuration) {
            reportConfiguration = null;
        }
    }

    protected void bindIReportEMailSender(IReportEMailSender iReportEMailSender) {
        this.iReportEMailSender = iReportEMailSender;
    }

    protected void unbindIReportEMailSender(IReportEMailSender sender) {
        if (iReportEMailSender == sender) {
            iReportEMailSender = null;
        }
    }

    protected void bindIConfiguration(IConfiguration iConfiguration) {
        this.iConfiguration = iConfiguration;
    }

    protected void unbindIConfiguration(IConfiguration configuration) {
        if (iConfiguration == configuration) {
            iConfiguration = null;
        }
    }

    protected void bindIDataStore(IDataStore iDataStore) {
        this.iDataStore = iDataStore;
    }

    protected void unbindIDataStore(IDataStore store) {
        if (iDataStore == store) {
            iDataStore = null;
        }
    }

    protected void bindIVersion(IVersion iVersion) {
        this.iVersion = iVersion;
    }

    protected void unbindIVersion(IVersion version) {
        if (iVersion == version) {
            iVersion = null;
        }
    }

    @Override
    protected void bindLicenseService(IODLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    protected void unbindLicenseService(IODLicenseService service) {
        if (licenseService == service) {
            licenseService = null;
        }
    }

    @Override
    protected void bindTimeProvider(ITimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    protected void unbindTimeProvider(ITimeProvider provider) {
        if (timeProvider == provider) {
            timeProvider = null;
        }
    }

    /**
     * will Calculate start and end dates for SP
     */
    private static class StartEndDates {
        /**
         * Start date of the SP - will be the first day of the month
         */
        final Calendar start;
        /**
         * End date of the SP - this will be the day after the last day of the month
         */
        final Calendar end;

        /**
         * start and end both take the provider's calendar moved back one month, so they share last
         * month while the other time fields stay as the provider returned them.
         */
        public StartEndDates(ITimeProvider timeProvider) {
            start = timeProvider.getCalendar();
            // we go back a month!
            start.add(Calendar.MONTH, -1);
            end = timeProvider.getCalendar();
            end.add(Calendar.MONTH, -1);
            // The day count is read while start is still inside last month, so it is that month's
            // length. Example: on 31 March the lenient add gives 28 or 29 February, and setting
            // the date then gives start 1 February.
            int actualMaximum = start.getActualMaximum(Calendar.DATE);
            start.set(Calendar.DATE, 1);
            end.set(Calendar.DATE, actualMaximum);
            // end is set to the last day of last month and then moved on one day, so it becomes
            // the first day of the current month, an exclusive upper bound for the query in
            // loadPointsForEmail.
            end.add(Calendar.DATE, 1);
        }
    }
}
