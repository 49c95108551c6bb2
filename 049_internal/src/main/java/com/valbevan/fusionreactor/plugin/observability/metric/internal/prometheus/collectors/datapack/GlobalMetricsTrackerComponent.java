/*
 * Tracks which Metro series get exported, in two lists: a built-in list fed by patterns from the
 * bundle's series.txt, and a capped custom list fed by patterns from custom_series.txt in the
 * instance location and by direct add calls. activate() loads both pattern sets first. Then,
 * holding startupMutex, it registers for series events and scans the existing series, so
 * handleEvent() waits until that scan is done. toJsonMap() and collect() both read the tracked id
 * lists and emit each series' newest one-minute aggregate. Each of the two outputs keeps its own
 * map of the last pack it returned, so it skips packs that have not changed.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import io.prometheus.client.Collector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * Offered as the IGlobalMetricsTracker service and, through register(), added to the Prometheus
 * client's default registry; ConfigurationPolicy.IGNORE lets it activate without any
 * configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IGlobalMetricsTracker.class)
public class GlobalMetricsTrackerComponent extends Collector implements EventHandler, IGlobalMetricsTracker {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    private static final String LOG_PREFIX = "GMTC";
    private ComponentContext context;
    private LogService log;

    /**
     * The pattern lists are filled in activate() and afterwards only read by matchesAny(); the id
     * lists are CopyOnWriteArrayList so collect() and toJsonMap() can iterate them while events
     * add ids.
     */
    private final ArrayList<Pattern> builtinPatterns = new ArrayList<>();
    private final CopyOnWriteArrayList<String> builtinSeries = new CopyOnWriteArrayList<>();

    private final ArrayList<Pattern> customPatterns = new ArrayList<>();
    private final CopyOnWriteArrayList<String> customSeries = new CopyOnWriteArrayList<>();

    private ServiceRegistration<EventHandler> eventHandlerRegistration;

    private static final String PATTERN_FILE = "series.txt";
    /**
     * Held by activate() around the event registration and the initial scan, and by every
     * handleEvent() call, so event handling never overlaps the scan.
     */
    private final Object startupMutex = new Object();

    private IMetro metro;

    protected void activate(ComponentContext context) {
        this.context = context;
        log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);

        // The IMetro instance is taken from the service once here and used by every later series
        // lookup.
        metro = this.metroService.service();

        // Patterns must be loaded before startEventHandler() below, because handleEvent() matches
        // incoming ids against them.
        readBuiltinSeriesPatterns();
        readAddonSeriesPatterns();

        // Registering before scanning means a series created after getAllSeries() takes its
        // snapshot still arrives as an event; the mutex holds that event until the scan has
        // finished.
        synchronized (startupMutex) {
            startEventHandler();
            trackKnownSeries();
        }

        log.log(LogService.LOG_DEBUG, "Component activated.");
        // Adding the collector to the default registry is what makes Prometheus scrapes call
        // collect().
        register();
    }

    protected void deactivate(ComponentContext context) {
        log.log(LogService.LOG_DEBUG, "Component deactivated.");
        // Unregistering first stops events from adding ids after the lists below are cleared.
        stopEventHandler();
        builtinSeries.clear();
        customSeries.clear();
        builtinPatterns.clear();
    }

    private void readBuiltinSeriesPatterns() {
        log.log(LogService.LOG_DEBUG, "Reading series patterns.");
        try {
            // Bundle.getEntry returns null when series.txt is absent; the resulting
            // NullPointerException is caught by the second handler and builtinPatterns stays
            // empty, so no built-in series are tracked.
            InputStream stream = context.getBundleContext().getBundle().getEntry(PATTERN_FILE).openStream();
            readPatternsFromStream(stream, builtinPatterns);
        } catch (IOException e) {
            log.log(LogService.LOG_WARNING, "Warning:  Couldn't read Series patterns: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each line becomes one pattern anchored with a leading "/" when it lacks one, so "jvm/.*"
     * compiles as "/jvm/.*". A line that is not a valid regex is logged and skipped.
     */
    private void readPatternsFromStream(InputStream stream, List<Pattern> targetList) {
        // The reader uses the platform default charset.
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("/")) {
                    line = "/" + line;
                }
                final Pattern p;
                try {
                    p = Pattern.compile(line);
                } catch (PatternSyntaxException e) {
                    log.log(LogService.LOG_WARNING, "Warning:  Skipping invalid series pattern: " + line);
                    continue;
                }
                targetList.add(p);
                log.log(LogService.LOG_DEBUG, "  Loaded series pattern:  " + p);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the wrapped stream.
                br.close();
            } catch (IOException ignore) { }
        }
    }

    private void readAddonSeriesPatterns() {
        // The directory comes from the configuration key instance_location.
        String location = this.configuration.getStringValue("instance_location");

        // For a location of "/opt/inst" this is "/opt/inst/custom_series.txt" on a "/" separator
        // platform.
        File addonFile = new File(location + File.separator + CUSTOM_PATTERN_FILE);
        try {
            InputStream stream = new FileInputStream(addonFile);
            readPatternsFromStream(stream, customPatterns);
        } catch (FileNotFoundException e) {
            log.log(LogService.LOG_DEBUG, "Addon pattern file " + addonFile.getPath() + " not found.");
        }
    }

    private void startEventHandler() {
        // Only these two topics are delivered to handleEvent(), which compares them as plain
        // strings.
        String EVENT_TOPICS[] = {"SERIES_REGISTERED_EVENT_TOPIC", "SERIES_SEND_TO_CLOUD_EVENT_TOPIC"};
        Dictionary<String, Object> props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, EVENT_TOPICS);
        // The registration is kept so that deactivate() can unregister it.
        this.eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);
    }

    private void stopEventHandler() {
        // The null check covers a deactivate() that follows an activate() which failed before it
        // registered.
        if (this.eventHandlerRegistration != null) {
            this.eventHandlerRegistration.unregister();
        }
    }

    private void trackKnownSeries() {
        // The startup scan matches only the built-in patterns; an existing series that matches
        // only a custom pattern is picked up when an event for it arrives.
        List<Series<?>> allSeries = metro.getAllSeries();
        for (Series<?> series : allSeries) {
            if (matchesAny(series.getId(), builtinPatterns)) {
                startFor(series.getId(), builtinSeries);
            }
        }
    }

    private void startFor(String id, List<String> seriesList) {
        // A contains-then-add step keeps ids unique within each list.
        if (!seriesList.contains(id)) {
            seriesList.add(id);
        }
    }

    private static boolean matchesAny(String seriesId, List<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            // matches() needs the whole id to match: "/jvm/.*" accepts "/jvm/heap" but rejects
            // "/app/jvm/heap".
            if (pattern.matcher(seriesId).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> toJsonMap(Date datum) {
        // IN: series tagged for track
        // OUT:  series IDs + the "newest" aggregate value
        List<Map<String, Object>> returnMetricList = new java.util.ArrayList<>();
        // Built-in ids are emitted as they are, while custom ids get CUSTOM_SERIES_PREFIX, so
        // "/app/x" is reported as "/custom/app/x".
        generateFromSeries(returnMetricList, builtinSeries, null);
        generateFromSeries(returnMetricList, customSeries, CUSTOM_SERIES_PREFIX);

        Map<String, Object> metricMap = new LinkedHashMap<>();
        metricMap.put("metrics", returnMetricList);
        return metricMap;
    }

    private void generateFromSeries(List<Map<String, Object>> list, List<String> seriesNames, String prefix) {
        for (String id : seriesNames) {
            // A tracked id whose series Metro no longer resolves is skipped, but it stays in the
            // list.
            Series<?> series = metro.getSeries(id);
            if (series == null) {
                continue;
            }

            if (Boolean.getBoolean("fr.debug.gcs.7498")) {
                seriesNames.add("/foo");
            }

            // Passing lastSentPacks makes the stall check apply only between successive
            // toJsonMap() calls, independent of Prometheus scrapes.
            AggregatePackage aggregatePackage = getAggregatePackage(series, lastSentPacks);
            if (aggregatePackage == null) {
                continue;
            }

            Map<String, Object> metric = new LinkedHashMap<>();
            metric.put("id", prefix == null ? id : prefix + id);

            Map<String, Object> agMap = new LinkedHashMap<>();
            agMap.put("sum", aggregatePackage.getSum());
            agMap.put("count", aggregatePackage.getCount());
            agMap.put("min", aggregatePackage.getMin());
            agMap.put("max", aggregatePackage.getMax());
            agMap.put("sos", aggregatePackage.getSumOfSquares());
            metric.put("aggregate", agMap);

            list.add(metric);
        }
    }

    private final Map<Series<?>, AggregatePackage> lastSentPacks = Collections.synchronizedMap(new HashMap<>());
    private final Map<Series<?>, AggregatePackage> lastCollectedPacks = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the newest one-minute aggregate only when it differs by reference from the one last
     * returned for the series from the given map; otherwise it returns null. toJsonMap() passes
     * lastSentPacks and collect() passes lastCollectedPacks, so each output gets every new pack.
     */
    private AggregatePackage getAggregatePackage(Series<?> series, Map<Series<?>, AggregatePackage> lastSentPacks) {
        // Only the "1m" aggregator is read; a series with no such aggregator or no data point yet
        // yields null and is left out of the output.
        SeriesAggregator aggregator = series.getAggregator("1m");
        if (aggregator == null || aggregator.getNewestDataPoint() == null) {
            return null;
        }
        AggregatePackage newestAgPack = aggregator.getNewestDataPoint().getPoint();
        // Locking the map turns lookup and replace into one step, so two concurrent callers on the
        // same map cannot both return the same new pack.
        synchronized (lastSentPacks) {
            if (!lastSentPacks.containsKey(series)) {
                // first time we're sending this series; always put...
                lastSentPacks.put(series, newestAgPack);
            } else {
                AggregatePackage lastPack = lastSentPacks.get(series);
                if (lastPack == null) {
                    // should never happen... still:
                    log.log(LogService.LOG_WARNING, "Warning:  Series " + series.getId() + " is being tracked, but has no aggregate pack.");
                    return null;
                }
                // The comparison is by reference: after pack A is returned, a later call that
                // still sees A gets null, and once the aggregator holds B, B is returned and
                // stored.
                if (newestAgPack == lastPack) {
                    // aggregated series not updated; skip it...
                    log.log(LogService.LOG_DEBUG, "Series has stalled: " + series.getId());
                    return null;
                }
                lastSentPacks.put(series, newestAgPack);
            }
        }
        return newestAgPack;
    }

    @Override
    public boolean addTrackedCustomSeries(boolean canDiscardExisting, String seriesName) {
        // The lock makes contains, size, remove and add one sequence; the list's own locking makes
        // each call atomic, but not the sequence.
        synchronized (customSeries) {
            if (customSeries.contains(seriesName)) {
                log.log(LogService.LOG_DEBUG, "Custom series - add - Already tracked: " + seriesName);
                // An id that is already tracked counts as success and keeps its place in the list.
                return true;
            }
            // With the default limit of 100 and 100 ids tracked, canDiscardExisting true drops
            // index 0, the oldest entry, and appends the new id; false leaves the list unchanged
            // and returns false.
            if (customSeries.size() == CUSTOM_SERIES_LIMIT) {
                if (!canDiscardExisting) {
                    log.log(LogService.LOG_DEBUG, "Custom series - add - full but can't discard for new series " + seriesName);
                    return false;
                }
                log.log(LogService.LOG_DEBUG, "Custom series - add - full and discarding existing series for new series " + seriesName);
                customSeries.remove(0);
            }
            log.log(LogService.LOG_DEBUG, "Custom series - add - " + seriesName);
            customSeries.add(seriesName);
            return true;
        }
    }

    @Override
    public boolean removeTrackedCustomSeries(String seriesName) {
        log.log(LogService.LOG_DEBUG, "Custom series - remove - " + seriesName);
        // This runs outside the customSeries lock and relies on the list's own atomic remove; it
        // returns false when the id was not tracked.
        return customSeries.remove(seriesName);
    }

    @Override
    public List<String> getTrackedCustomSeries() {
        // The copy gives callers a snapshot, so changes they make do not reach the tracker.
        return (List<String>) customSeries.clone();
    }

    @Override
    public List<String> getTrackedSeries() {
        return (List<String>) builtinSeries.clone();
    }

    public void handleEvent(Event event) {
        // This is the same mutex activate() holds, so events queue behind the startup scan.
        synchronized (startupMutex) {
            if (event.getTopic().equals("SERIES_REGISTERED_EVENT_TOPIC")) {
                String id = event.getProperty("SERIES_ID").toString();
                // Built-in patterns are checked first, so an id that matches both sets is tracked
                // as built-in only.
                if (matchesAny(id, builtinPatterns)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for builtin: " + id);
                    startFor(id, builtinSeries);
                } else if (matchesAny(id, customPatterns)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for custom: " + id);
                    // Discarding is allowed here, so a pattern-matched series always gets in,
                    // evicting the oldest custom id when the list is full.
                    if (addTrackedCustomSeries(true, id)) {
                        startFor(id, customSeries);
                    }
                } else {
                    // series already tracked as custom: keep it in the custom list
                    if (customSeries.contains(id)) {
                        startFor(id, customSeries);
                    }
                }
            } else if (event.getTopic().equals("SERIES_SEND_TO_CLOUD_EVENT_TOPIC")) {
                String id = event.getProperty("SERIES_ID").toString();
                log.log(LogService.LOG_DEBUG, "EventHandler:  FRAPI Cloud - Starting Series for custom: " + id);
                // Cloud-requested ids are added without any pattern check, even when Metro has no
                // such series yet; the report loops skip ids that Metro cannot resolve.
                addTrackedCustomSeries(true, id);
                if(this.metro.getSeries(id) != null) {
                    startFor(id, customSeries);
                }

            }
        }
    }

    /**
     * Read once when the class loads, with a default of 100; a non-numeric property value makes
     * Integer.parseInt throw during class initialisation.
     */
    private static final int CUSTOM_SERIES_LIMIT = Integer.parseInt(System.getProperty("fr.gcs.custom.series.limit", "100"));

    private static final String CUSTOM_PATTERN_FILE = "custom_series.txt";

    /**
     * Any Throwable is logged and turned into an empty sample list rather than propagating into
     * the scrape.
     */
    public List<MetricFamilySamples> collect() {
        try {
            List<MetricFamilySamples> samples = new ArrayList<>();
            collectSeries(samples, builtinSeries, null);
            collectSeries(samples, customSeries, CUSTOM_SERIES_PREFIX);
            return samples;
        } catch (Throwable t) {
            PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting Global Metrics.", t);
        }
        return Collections.emptyList();
    }

    private void collectSeries(List<MetricFamilySamples> samples, List<String> trackedSeries, String prefix) {
        for (String seriesId : trackedSeries) {
            Series<?> series = metro.getSeries(seriesId);
            if (series == null) {
                continue;
            }
            // lastCollectedPacks is separate from the JSON map, so a pack already sent by
            // toJsonMap() is still scraped once.
            AggregatePackage agg = getAggregatePackage(series, lastCollectedPacks);
            if (agg == null) {
                continue;
            }
            Map<String, String> labels = new HashMap<>();
            // The metric name is the series id, prefixed for custom series as in toJsonMap().
            String metricName = prefix == null ? series.getId() : prefix + series.getId();
            // No labels are attached, and the series description serves as the help text.
            CollectorUtils.collectAggregatedMetric(samples, metricName, series.getDescription(), agg, labels);
        }
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // Comparing first means that unbinding an instance that was already replaced does not
        // clear the new one.
        if (this.metroService == service) {
            this.metroService = null;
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
