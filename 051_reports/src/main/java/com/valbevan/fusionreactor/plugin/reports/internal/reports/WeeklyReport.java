/*
 * Builds a weekly summary email from stored daily data points as an OSGi declarative-services
 * component, reusing the daily report logic of its superclass and supplying weekly date windows,
 * weekly uptime and a two-axis chart. loadPointsForEmail finds the most recent configured
 * end-of-week day, gathers the unsent points for that week or an older unsent backlog, and drops
 * filler points after marking them in the store. loadPreviousPoints fetches the week before for
 * comparison. The HTML, plain-text and PNG chart outputs are each built from the same point list,
 * and calculateSendTime schedules the next send for the day after the end of week. Injected
 * services are kept in fields set and cleared by the bind and unbind methods, and the getters hand
 * them to the superclass.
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
import com.valbevan.fusionreactor.plugin.reports.IReportDataProvider;
import com.valbevan.fusionreactor.plugin.reports.IReportEMailSender;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.exceptions.DataNotFoundException;
import com.valbevan.fusionreactor.plugin.reports.internal.GraphAxisNumberFormat;
import com.valbevan.fusionreactor.plugin.reports.internal.IImmediateReport;
import com.valbevan.fusionreactor.plugin.reports.internal.email.EmailHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Activated as soon as its references are satisfied, and ignores Configuration Admin; the
 * license_key property matches getReportLicenseType and service_name matches getId.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IReport.class, IImmediateReport.class})
@Properties({
        @Property(name = "license_key", value = "enterprise"),
        @Property(name = "service_name", value = "weekly")
})
public class WeeklyReport extends EnterpriseDailyReport {

    // All references except signalFactory are mandatory, so the component is only activated once
    // each of them is bound.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILinkedHelpProvider help;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportLogger reportLogger;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHTMLProvider provider;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportConfiguration reportConfiguration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportEMailSender reportEMailSender;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IDataStore dataStore;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licenseService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITimeProvider timeProvider;
    // Optional and dynamic, so it can be bound, replaced or removed while the report runs;
    // volatile makes each change visible to threads that read it through getGCSConnector, which
    // returns null while it is unbound.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ISignalConnectorFactory signalFactory;

    public WeeklyReport() {
    }

    @Override
    protected ILinkedHelpProvider getHelp() {
        return help;
    }

    @Override
    protected String getPid() {
        return "com/valbevan/fusionreactor/plugin/reports/internal/reports/WeeklyReport";
    }

    // A single point is enough, so a partial week still produces a report; only an empty list does
    // not.
    @Override
    protected boolean hasEnoughDataPoints(List<DailyData> pointsForEmail) {
        return pointsForEmail.size() > 0;
    }

    /**
     * This calculates the last end of week for the report.<br/>
     * It will take the 'current date' (obtained via the {@link ITimeProvider}) and count back in days until the day of the week matches the setting of 'End Of Week'.
     */
    protected Calendar getLastEndOfWeek() {
        Calendar now = getTime();

        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        String setEndOfWeek = getReportConfig().getValue("endofweek");
        int targetIndex = indexForDay(setEndOfWeek);
        // If today is already the end-of-week day, the loop does not run and today is returned.
        // For any index that DAY_OF_WEEK can produce, it steps back at most six days; e.g.
        // Wednesday with Sunday configured goes back three days.
        while (dayOfWeek != targetIndex) {
            now.add(Calendar.DAY_OF_YEAR, -1);
            dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        }
        getLogger().log(Level.FINEST, getId(), "Using end of week as: " + now.getTime().toString());
        return now;
    }

    @Override
    public Dictionary<String, Object> configDefaults() {
        final Dictionary<String, Object> configDefaults = super.configDefaults();
        // Sunday is the default end of week; getLastEndOfWeek, checkPointsBeforeStartOfWeek and
        // calculateSendTime all read this key.
        configDefaults.put("endofweek", "Sunday");
        return configDefaults;
    }

    @Override
    protected IReportLogger getLogger() {
        return reportLogger;
    }

    @Override
    protected IHTMLProvider getHTMLProvider() {
        return provider;
    }

    @Override
    protected IReportConfiguration getReportConfig() {
        return reportConfiguration;
    }

    @Override
    protected IReportEMailSender getEmailSender() {
        return reportEMailSender;
    }

    @Override
    protected IConfiguration getConfig() {
        return configuration;
    }

    @Override
    protected IDataStore getDataStore() {
        return dataStore;
    }

    @Override
    protected IODLicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    protected IVersion getVersion() {
        return version;
    }

    @Override
    public ITimeProvider getTimeProvider() {
        return timeProvider;
    }

    @Override
    public String getDisplayName() {
        return "Weekly Report";
    }

    @Override
    public String getId() {
        return "weekly";
    }

    @Override
    protected List<DailyData> loadPointsForEmail() {
        Calendar endOfWeek = getLastEndOfWeek();
        Calendar startOfWeek = (Calendar) endOfWeek.clone();
        // The week covers the end-of-week day and the six days before it, seven days in all.
        startOfWeek.add(Calendar.DAY_OF_YEAR, -6);

        // The upper bound is moved one day past the end-of-week day only after the start was
        // cloned, so startOfWeek is unaffected; e.g. with a Sunday end of week the query runs from
        // the previous Monday to the following Monday.
        endOfWeek.add(Calendar.DAY_OF_YEAR, 1);

        // A backlog of unsent points reaching back before this week takes precedence; the
        // week-window query runs only when the store has no unsent points at all up to the end
        // bound.
        List<DailyData> unsentPoints = checkPointsBeforeStartOfWeek(endOfWeek);
        if (unsentPoints == null) {
            unsentPoints = getDataStore().getUnsentPoints(numberOfPoints(), getId(), startOfWeek, endOfWeek);
        }

        // The logged range is the week window even when the backlog path supplied the points.
        getLogger().log(Level.FINEST, getId(), "Retrieving unsent points for week: " + startOfWeek.getTime().toString() + " - " + endOfWeek.getTime().toString());

        // Filler points are removed from the result and passed to the store's send call with state
        // FILLER and the current time. A missing point is only logged, so one failed mark does not
        // stop the loop.
        for (Iterator<DailyData> iterator = unsentPoints.iterator(); iterator.hasNext(); ) {
            DailyData next = iterator.next();
            if (next.getType() == DailyData.FILLER) {
                iterator.remove(); // we dont want these
                try {
                    getDataStore().send(next.getId(), getId(), DailyData.State.FILLER, getTimeProvider().getCurrentTimeMillis());
                } catch (DataNotFoundException e) {
                    getLogger().log(Level.FINEST, getId(), "Failed to mark filler point.", e);
                }
            }
        }

        getLogger().log(Level.FINEST, getId(), "Using points for weekly report: " + Arrays.toString(unsentPoints.toArray(new DailyData[unsentPoints.size()])));
        return unsentPoints;
    }

    // Queries every unsent point from 1960 up to the given bound and returns the tail that starts
    // at the latest end-of-week day, oldest first, or null when the store returns null or an empty
    // list.
    private List<DailyData> checkPointsBeforeStartOfWeek(Calendar endOfWeek) {
        Calendar time = getTime();
        // Resetting to the epoch and then setting the year to 1960 gives a fixed lower bound far
        // in the past, so the query covers all earlier unsent points.
        time.setTimeInMillis(0);
        time.set(Calendar.YEAR, 1960);
        List<DailyData> unsentPoints = getDataStore().getUnsentPoints(numberOfPoints(), getId(), time, endOfWeek);
        if (unsentPoints != null && unsentPoints.size() != 0) {
            String setEndOfWeek = getReportConfig().getValue("endofweek");
            int targetIndex = indexForDay(setEndOfWeek);

            ArrayList<DailyData> pointsForReport = new ArrayList<>();
            // The store's list is walked from newest to oldest, collecting points until the first
            // one after the newest whose day of the week is the configured end of week. The stop point is included,
            // so the result runs from the latest end-of-week day forward. If no point falls on
            // that day, every unsent point is kept.
            for (int i = unsentPoints.size() - 1; i >= 0; i--) {
                DailyData next = unsentPoints.get(i);
                final int pointDOW = next.getDate().get(Calendar.DAY_OF_WEEK);
                pointsForReport.add(next);
                // The i < size − 1 test stops the newest point from ending the walk by itself;
                // e.g. with Sunday configured, [Fri, Sat, Sun, Mon, Tue] yields [Sun, Mon, Tue],
                // while [Sat, Sun] yields both points because the Sunday is the newest.
                if (pointDOW == targetIndex && i < unsentPoints.size() - 1) {
                    break;
                }
            }
            // Reversing restores the oldest-first order of the store's list.
            Collections.reverse(pointsForReport);
            return pointsForReport;
        }
        return null;
    }

    @Override
    protected List<DailyData> loadPreviousPoints(List<DailyData> newPoints) {
        Calendar endOfWeek = getLastEndOfWeek();
        // The previous week ends seven days before the current end-of-week day D and starts seven
        // days before that, so the range is D−14 to D−7, the day before the current window's start
        // at D−6.
        endOfWeek.add(Calendar.DAY_OF_YEAR, -7);

        Calendar startOfWeek = (Calendar) endOfWeek.clone();
        startOfWeek.add(Calendar.DAY_OF_YEAR, -7);

        // The count of 7 matches numberOfPoints, one per day of that week.
        List<DailyData> points = getDataStore().getPoints(7, startOfWeek, endOfWeek);
        getLogger().log(Level.FINEST, getId(), "Using old points for weekly report: " + Arrays.toString(points.toArray(new DailyData[points.size()])));
        return points;
    }

    @Override
    protected EmailHelper.ITargetModifier getTargetModifier() {
        // The value 7 is the same count of days that numberOfPoints returns.
        return new EmailHelper.TargetModifier(7);
    }

    @Override
    public String buildHTMLEmail(List<DailyData> pointsForEmail, AttachmentFlags attachmentFlags) {
        // Each week is merged into a single point by integratePoints; the earlier week takes the
        // comparison role that the variable name gives to yesterday.
        final DailyData newPoint = integratePoints(pointsForEmail);
        DailyData yesterday = integratePoints(loadPreviousPoints(pointsForEmail));

        final HashMap<String, Object> data = new HashMap<>();

        // Cloning keeps newPoint's own date unchanged for the process calls below. Adding six days
        // names the last day of a seven-day span, written with full weekday and month names.
        Calendar date = (Calendar) newPoint.getDate().clone();
        date.add(Calendar.DAY_OF_YEAR, 6);
        Date time = date.getTime();
        data.put("todate", new SimpleDateFormat("EEEE, MMMM d, yyyy").format(time));
        // Later putAll calls replace earlier keys of the same name, so this order decides which
        // section wins a clash.
        data.putAll(processHeader(newPoint));
        data.putAll(processBody(newPoint, yesterday, attachmentFlags));
        data.putAll(processCustomBody(newPoint, yesterday, attachmentFlags));
        data.putAll(processOutages(newPoint, 10));
        data.putAll(processStatusCodes(newPoint));
        data.putAll(processMetaData());

        try {
            // The template is read from the classpath relative to the runtime class, so a subclass
            // that overrides getTemplatePath supplies its own file. A template failure is logged
            // and null is returned instead of a body.
            final TemplateProcessor processor = new TemplateProcessor(getClass().getResourceAsStream(getTemplatePath()), data);
            return processor.process();
        } catch (TemplateException e) {
            getLogger().log(Level.FINEST, "WeeklyReport", "Cannot send email, failed to process template.", e);
        }

        return null;
    }

    protected String getTemplatePath() {
        return "/reports/WeekReport.html";
    }

    @Override
    protected double calculateUptime(DailyData data, boolean previousPoint) {
        // A missing point counts as zero uptime.
        if (data == null) {
            return 0;
        }
        long downtime = data.getDowntime();
        // One week in milliseconds: 60 × 60 × 1000 × 24 × 7 = 604,800,000.
        long maxUpTime = 60 * 60 * 1000l * 24 * 7;
        // E.g. one hour of downtime (3,600,000 ms) gives (604,800,000 − 3,600,000) / 604,800,000 ×
        // 100 ≈ 99.40. The clamps below keep the result in 0–100 when downtime is negative or
        // longer than a week.
        double upTime = ((maxUpTime - downtime) / (double) maxUpTime) * 100.0d;
        if (upTime > 100) {
            return 100;
        }
        if (upTime < 0) {
            return 0;
        }
        return upTime;
    }

    @Override
    public String buildPlainEmail(List<DailyData> pointsForEmail) {
        // The one-line summary uses the merged week, the weekly uptime from calculateUptime, and
        // countOutages applied to the merged outages.
        final DailyData newPoint = integratePoints(pointsForEmail);
        final double uptime = calculateUptime(newPoint, false);
        final int outageCount = countOutages(newPoint.getOutages());
        final long downtime = newPoint.getDowntime();
        return String.format("UpTime: %s, Outages: %s, Downtime: %s", Formatter.formatAsPercentage(uptime, true), String.valueOf(outageCount), Formatter.formatDurationInMs(downtime, false));
    }

    protected JFreeChart getGraph(List<DailyData> pointsForEmail) {
        // Each series holds one value per calendar day. addOrUpdate replaces an earlier value for
        // the same day, while the running maxima still include every point seen.
        TimeSeries runtime = new TimeSeries("Runtime", Day.class);
        double runtimeMax = 0.0d;
        TimeSeries throughput = new TimeSeries("Throughput", Day.class);
        long throughputMax = 0l;
        for (DailyData dailyData : pointsForEmail) {
            // Runtime is the web metrics mean rounded to two decimals; throughput is the web
            // metrics count.
            double mean = Formatter.round(dailyData.getWebMetrics().getMean(), 2);
            runtime.addOrUpdate(new Day(dailyData.getDate().getTime()), mean);
            runtimeMax = Math.max(runtimeMax, mean);
            long throughPut = dailyData.getWebMetrics().getCount();
            throughput.addOrUpdate(new Day(dailyData.getDate().getTime()), throughPut);
            throughputMax = Math.max(throughputMax, throughPut);
        }
        TimeSeriesCollection runTimeDataSet = new TimeSeriesCollection();
        runTimeDataSet.addSeries(runtime);

        TimeSeriesCollection throughputDataSet = new TimeSeriesCollection();
        throughputDataSet.addSeries(throughput);

        // The runtime collection becomes data set 0 on the default range axis; throughput is added
        // below as set 1 on its own axis.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(null, // title
                null, // x-axis label
                "Runtime", // y-axis label
                runTimeDataSet, // data
                true, // create legend?
                true, // generate tooltips?
                false // generate URLs?
        );

        final Font verdana = new Font("Verdana", Font.PLAIN, 20);

        final LegendTitle legend = chart.getLegend();
        legend.setItemFont(verdana);
        legend.setBorder(0, 0, 0, 0);

        final XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.WHITE);
        // A zero background alpha makes the white paint invisible, so the plot area is transparent
        // in the PNG.
        plot.setBackgroundAlpha(0);
        plot.setDomainGridlinePaint(Color.BLACK);
        plot.setRangeGridlinePaint(Color.BLACK);

        plot.setOutlineVisible(false);

        ValueAxis domainAxis = plot.getDomainAxis();
        domainAxis.setTickLabelFont(verdana);

        NumberAxis valueAxis = (NumberAxis) plot.getRangeAxis(0);
        // Both axes start at zero and reach 10% above the largest value, never below 10: a peak of
        // 200 gives 220, a peak of 4 gives 10, and an empty list gives 0–10.
        valueAxis.setRange(0, Math.max(10, runtimeMax * 1.1));
        valueAxis.setAxisLineVisible(false);
        valueAxis.setTickMarksVisible(false);
        valueAxis.setLabelFont(verdana);
        valueAxis.setTickLabelFont(verdana);
        valueAxis.setNumberFormatOverride(new GraphAxisNumberFormat());

        NumberAxis axis2 = new NumberAxis("Throughput");
        axis2.setRange(0, Math.max(10, throughputMax * 1.1));
        axis2.setAxisLineVisible(false);
        axis2.setTickMarksVisible(false);
        axis2.setLabelFont(verdana);
        axis2.setTickLabelFont(verdana);
        axis2.setNumberFormatOverride(new GraphAxisNumberFormat());

        // The second axis is placed at index 1 and data set 1 is mapped to it, so throughput is
        // scaled independently of runtime.
        plot.setRangeAxis(1, axis2);

        plot.setDataset(1, throughputDataSet);
        plot.mapDatasetToRangeAxis(1, 1);

        // Renderer 0 draws runtime in blue and renderer 1 draws throughput in green, both with a
        // stroke width of 4 and partly transparent at alpha 192 of 255.
        StandardXYItemRenderer renderer1 = new StandardXYItemRenderer();
        renderer1.setSeriesPaint(0, new Color(22, 140, 191, 192));
        renderer1.setSeriesStroke(0, new BasicStroke(4.0f));
        plot.setRenderer(0, renderer1);

        StandardXYItemRenderer renderer2 = new StandardXYItemRenderer();
        renderer2.setSeriesPaint(0, new Color(95, 188, 65, 192));
        renderer2.setSeriesStroke(0, new BasicStroke(4.0f));
        plot.setRenderer(1, renderer2);
        // The cast holds because createTimeSeriesChart builds a DateAxis for the domain; tick
        // labels show the day first.
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setDateFormatOverride(new SimpleDateFormat("dd-MM-yyyy"));
        return chart;
    }

    @Override
    public List<EmailAttachment> getGraphAttachments(List<DailyData> pointsForEmail) {
        JFreeChart chart = getGraph(pointsForEmail);

        try {
            // The chart is drawn at 1000 × 280 pixels; an encoding failure yields null instead of
            // a list.
            byte[] bytes = ChartUtilities.encodeAsPNG(chart.createBufferedImage(1000, 280));
            ArrayList<EmailAttachment> graphs = new ArrayList<>(1);
            graphs.add(new EmailAttachment("metric_graph.png", "_metric_graph", bytes, "image/png"));
            return graphs;
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    protected Calendar calculateSendTime(DailyData newPoint) {
        Calendar dateOfPoint = newPoint.getDate();
        final short sendHour = getReportConfig().getSendHour();
        final short sendMinute = getReportConfig().getSendMinute();

        // The send time is the configured hour and minute on the day after the first end-of-week
        // day on or after the point's date. E.g. a Wednesday point with Sunday configured moves to
        // Sunday, then Monday, and a Sunday point goes straight to Monday.
        Calendar calendar = (Calendar) dateOfPoint.clone();
        calendar.set(Calendar.HOUR_OF_DAY, sendHour);
        calendar.set(Calendar.MINUTE, sendMinute);
        // Seconds and milliseconds are zeroed so the time is exact to the minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String value = getReportConfig().getValue("endofweek");
        int endOfWeek = indexForDay(value);
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (currentDayOfWeek != endOfWeek) {
            // insure week wraps back to endOfWeek
            while (calendar.get(Calendar.DAY_OF_WEEK) != endOfWeek) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }

        // The extra day places the send after the end-of-week day itself is over.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        getLogger().log(Level.FINEST, getId(), "Weekly SendTime calculated as: " + calendar.getTime());
        return calendar;
    }

    @Override
    protected String getReportLicenseType() {
        return "enterprise";
    }

    @Override
    protected ISignalConnectorFactory getGCSConnector() {
        return signalFactory;
    }

    @Override
    public void sendNow(IReportDataProvider dataProvider) {
        // The loaded points are topped up with the provider's current point and sorted into
        // natural order before every output is built.
        List<DailyData> points = loadPointsForEmail();
        points.add(dataProvider.getCurrentPoint());
        Collections.sort(points);

        // Java evaluates arguments left to right, so buildHTMLEmail has already run with the
        // shared attachmentFlags before sendMail receives them.
        AttachmentFlags attachmentFlags = new AttachmentFlags();
        sendMail(buildPlainEmail(points), buildHTMLEmail(points, attachmentFlags), getGraphAttachments(points), points, attachmentFlags);
    }

    @Override
    public int numberOfPoints() {
        // Passed as the count to each getUnsentPoints query in this class.
        return 7;
    }

    @Override
    protected String getHelpID() {
        return "fr.reports.weekly";
    }

    /*
     * DS Binders
     */

    @Override
    protected void bindHelp(ILinkedHelpProvider help) {
        this.help = help;
    }

    @Override
    protected void unbindHelp(ILinkedHelpProvider provider) {
        // Each unbind clears its field only when the departing service is the one held, so a late
        // unbind of a replaced instance does not erase its successor.
        if (help == provider) {
            this.help = null;
        }
    }

    @Override
    protected void bindReportLogger(IReportLogger reportLogger) {
        this.reportLogger = reportLogger;
    }

    @Override
    protected void unbindReportLogger(IReportLogger logger) {
        if (this.reportLogger == logger) {
            this.reportLogger = null;
        }
    }

    @Override
    protected void bindProvider(IHTMLProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void unbindProvider(IHTMLProvider provider) {
        if (this.provider == provider) {
            this.provider = null;
        }
    }

    @Override
    protected void bindReportConfiguration(IReportConfiguration reportConfiguration) {
        this.reportConfiguration = reportConfiguration;
    }

    @Override
    protected void unbindReportConfiguration(IReportConfiguration configuration) {
        if (this.reportConfiguration == configuration) {
            this.reportConfiguration = null;
        }
    }

    @Override
    protected void bindReportEMailSender(IReportEMailSender reportEMailSender) {
        this.reportEMailSender = reportEMailSender;
    }

    @Override
    protected void unbindReportEMailSender(IReportEMailSender sender) {
        if (this.reportEMailSender == sender) {
            this.reportEMailSender = null;
        }
    }

    @Override
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    @Override
    protected void bindDataStore(IDataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    protected void unbindDataStore(IDataStore store) {
        if (this.dataStore == store) {
            this.dataStore = null;
        }
    }

    @Override
    protected void bindLicenseService(IODLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    protected void unbindLicenseService(IODLicenseService service) {
        if (this.licenseService == service) {
            this.licenseService = null;
        }
    }

    @Override
    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    @Override
    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }

    @Override
    protected void bindTimeProvider(ITimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    @Override
    protected void unbindTimeProvider(ITimeProvider provider) {
        if (this.timeProvider == provider) {
            this.timeProvider = null;
        }
    }

    @Override
    protected void bindSignalFactory(ISignalConnectorFactory signalFactory) {
        this.signalFactory = signalFactory;
    }

    @Override
    protected void unbindSignalFactory(ISignalConnectorFactory factory) {
        // The same identity check matters most here, because this dynamic reference can be rebound
        // while the component stays active.
        if (this.signalFactory == factory) {
            this.signalFactory = null;
        }
    }

}
