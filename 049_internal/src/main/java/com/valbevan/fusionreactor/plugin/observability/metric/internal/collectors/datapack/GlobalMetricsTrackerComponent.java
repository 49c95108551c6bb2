/*
 * Keeps metric trackers in step with the series held by the metro service. On activation it builds
 * a built-in and a custom tracker registry that both use getAggregatePackage. It loads extra regex
 * patterns from custom_series.txt in the instance directory. Then, under startupMutex, it
 * subscribes to series events and scans the series that already exist. Later events send each new
 * series to the built-in registry first, and to the custom registry when a custom pattern matches.
 * A send-to-cloud event adds a custom tracker with no pattern check, and an SDK restart
 * re-registers both registries with the current meter.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.ITrackedSeriesCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.MetricTrackerRegistry;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.custom.CustomMetricTrackerRegistry;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.sdk.ISdkProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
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
 * The service is published only as IGlobalMetricsTracker; the EventHandler side is registered by
 * hand in startEventHandler so it can carry the topic property.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IGlobalMetricsTracker.class)
public class GlobalMetricsTrackerComponent implements EventHandler, IGlobalMetricsTracker {

    /**
     * Mandatory unary references mean activate runs only after all three are bound, so it
     * dereferences them without null checks.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISdkProvider sdkProvider;

    private static final String LOG_PREFIX = "GMTC";

    private ComponentContext context;
    private LogService log;
    private MetricTrackerRegistry metricTrackerRegistry;

    private CustomMetricTrackerRegistry customMetricTrackerRegistry;

    /**
     * Filled once by activate before the handler starts, and only read afterwards by handleEvent.
     */
    private final ArrayList<Pattern> customPatterns = new ArrayList<>();

    /**
     * Stays null until startEventHandler runs, which is why stopEventHandler checks it.
     */
    private ServiceRegistration<EventHandler> eventHandlerRegistration;
    /**
     * Shared by activate's startup block and handleEvent, so event handling waits until the
     * initial scan of known series has finished.
     */
    private final Object startupMutex = new Object();

    private IMetro metro;

    /**
     * The order matters: the log comes first because everything after it logs, and both registries
     * must exist before the handler starts because events call into them.
     */
    protected void activate(ComponentContext context) {
        this.context = context;
        this.log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);

        metro = metroService.service();

        // Both registries get the same getAggregatePackage callback, so they share one
        // lastSentPacks map.
        metricTrackerRegistry = new MetricTrackerRegistry(log, metro,
                this::getAggregatePackage,
                sdkProvider.getOtelMeter());

        customMetricTrackerRegistry = new CustomMetricTrackerRegistry(log, metro,
                this::getAggregatePackage,
                sdkProvider.getOtelMeter());

        // Patterns must be loaded before the handler starts, because handleEvent reads
        // customPatterns without any other guard.
        readAddonSeriesPatterns();

        // The handler is registered before the scan, so a series registered during the scan still
        // raises an event. Holding the mutex delays handling that event until the scan ends.
        synchronized (startupMutex) {
            // Start up EventHandler service:
            startEventHandler();

            // Register any metrics trackers which already have matching metrics:
            trackKnownSeries();
        }

        log.log(LogService.LOG_DEBUG, "Component activated.");
    }

    protected void deactivate(ComponentContext context) {
        log.log(LogService.LOG_DEBUG, "Component deactivated.");
        // The handler is unregistered before the registries are cleared, so new events stop
        // reaching them first.
        stopEventHandler();
        metricTrackerRegistry.clear();
        customMetricTrackerRegistry.clear();
    }

    /**
     * Looked up directly under the directory given by the instance_location configuration value.
     */
    private static final String CUSTOM_PATTERN_FILE = "custom_series.txt";

    /**
     * Each line becomes one pattern, and a leading "/" is added when missing, so "custom/foo" and
     * "/custom/foo" compile alike. A line that is not a valid regex is logged and skipped.
     * Blank lines become the pattern "/".
     */
    private void readPatternsFromStream(InputStream stream, List<Pattern> targetList) {
        // InputStreamReader without a charset uses the platform default encoding.
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);
        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.startsWith("/"))
                    line = "/" + line;
                final Pattern p;
                try {
                    p = Pattern.compile(line);
                } catch (PatternSyntaxException e) {
                    log.log(LogService.LOG_WARNING, "Skipping invalid series pattern: " + line);
                    continue;
                }
                targetList.add(p);
                log.log(LogService.LOG_DEBUG, "  Loaded series pattern:  " + p);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A missing file is normal and is logged only at debug level. customPatterns then stays empty,
     * and no registered series is routed to the custom registry by pattern.
     */
    private void readAddonSeriesPatterns() {
        String location = configuration.getStringValue("instance_location");
        // The path is built by string concatenation; for example, location /opt/inst gives
        // /opt/inst/custom_series.txt on Unix.
        File addonFile = new File(location + File.separator + CUSTOM_PATTERN_FILE);
        try {
            InputStream stream = new FileInputStream(addonFile);
            readPatternsFromStream(stream, customPatterns);
        } catch (FileNotFoundException e) {
            log.log(LogService.LOG_DEBUG, "Addon pattern file " + addonFile.getPath() + " not found.");
        }
    }

    private void startEventHandler() {
        // handleEvent compares against these exact strings. Setting EVENT_TOPIC to the array
        // subscribes the component to all three topics.
        final String[] topics = new String[]{"SERIES_REGISTERED_EVENT_TOPIC", "SERIES_SEND_TO_CLOUD_EVENT_TOPIC",
                "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent"};
        final Dictionary<String, Object> props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, topics);

        eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class,
                this,
                props);
    }

    private void stopEventHandler() {
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
        }
    }

    /**
     * Runs under startupMutex from activate. Only the built-in registry is consulted here; custom
     * patterns apply only to series announced by later events.
     */
    private void trackKnownSeries() {
        final List<Series<?>> allSeries = metro.getAllSeries();
        for (Series<?> series : allSeries) {
            metricTrackerRegistry.trackSeriesIfMatches(series.getId());
        }
    }

    /**
     * matches() needs the whole id to match. For example, "/custom/.*" matches "/custom/foo", but
     * "/custom" does not.
     */
    private static boolean matchesAny(String seriesId, List<Pattern> patterns) {
        for (Pattern pattern : patterns)
            if (pattern.matcher(seriesId).matches())
                return true;
        return false;
    }

    /**
     * Holds the last package returned for each series, for both registries. The map is keyed by
     * the Series object, not by its id.
     */
    private final Map<Series<?>, AggregatePackage> lastSentPacks = Collections.synchronizedMap(new HashMap<>());

    // Returns the newest one minute aggregate of the series, or null if it has not changed since the last call.
    private AggregatePackage getAggregatePackage(Series<?> series) {
        // Only the "1m" aggregator is read. A series without one, or without a data point yet,
        // gives null.
        final SeriesAggregator aggregator = series.getAggregator("1m");
        if (aggregator != null && aggregator.getNewestDataPoint() != null) {

            final AggregatePackage newestAgPack = aggregator.getNewestDataPoint().getPoint();

            // Locking the synchronizedMap itself uses the same monitor as its methods, so the
            // containsKey, get and put steps below act as one step for concurrent callers.
            synchronized (lastSentPacks) {
                // handle initialising our collection
                if (!lastSentPacks.containsKey(series)) {
                    // The first call for a series returns its newest package and records it as the
                    // last sent.
                    lastSentPacks.put(series, newestAgPack);
                    return newestAgPack;
                }

                // grab the last sent point
                AggregatePackage lastPack = lastSentPacks.get(series);
                if (lastPack != null) {
                    // This is an identity check: getting the same object as last time means the
                    // aggregator has no newer minute, so null is returned. Two calls within the
                    // same minute give package A and then null.
                    if (newestAgPack == lastPack) {
                        log.log(LogService.LOG_DEBUG, "Series has stalled: " + series.getId());
                        return null;
                    }

                    lastSentPacks.put(series, newestAgPack);
                    return newestAgPack;
                } else {
                    log.log(LogService.LOG_WARNING, "Warning:  Series " + series.getId() + " is being tracked, but has no aggregate pack.");
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean addTrackedCustomSeries(boolean canDiscardExisting, String seriesName) {
        // Forwards to the custom registry with the two arguments in the opposite order.
        return customMetricTrackerRegistry.addTracker(seriesName, canDiscardExisting);
    }

    @Override
    public void handleEvent(Event event) {
        // Any event arriving during activation blocks here until trackKnownSeries has completed.
        synchronized (startupMutex) {
            if (event.getTopic().equals("SERIES_REGISTERED_EVENT_TOPIC")) {
                final String id = event.getProperty("SERIES_ID").toString();

                // Built-in trackers take precedence: a series that matches both a built-in tracker
                // and a custom pattern is tracked only by the built-in one.
                if (metricTrackerRegistry.trackSeriesIfMatches(id)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for builtin tracker: " + id);
                } else if (matchesAny(id, customPatterns)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for custom: " + id);
                    // true lets the custom registry discard an existing tracker for the same id,
                    // as the interface's parameter describes.
                    addTrackedCustomSeries(true, id);
                }
            } else if (event.getTopic().equals("SERIES_SEND_TO_CLOUD_EVENT_TOPIC")) {
                final String id = event.getProperty("SERIES_ID").toString();
                log.log(LogService.LOG_DEBUG, "EventHandler:  FRAPI Cloud - Starting Series for custom: " + id);
                // No pattern check is made here, so every id announced on this topic gets a custom
                // tracker.
                addTrackedCustomSeries(true, id);
            } else if (event.getTopic().equals("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent")) {
                log.log(LogService.LOG_DEBUG, "EventHandler:  Re-registering metrics.");
                // The meter is fetched again from the provider for each registry, so both
                // re-register with whatever meter the provider now returns.
                metricTrackerRegistry.registerMetricsWithMeter(sdkProvider.getOtelMeter());
                customMetricTrackerRegistry.registerMetricsWithMeter(sdkProvider.getOtelMeter());
            }
        }
    }

    @Override
    public Map<String, ITrackedSeriesCollector> getTrackersMap() {
        // Only built-in trackers are returned; custom trackers never appear in this map.
        return metricTrackerRegistry.getTrackersMap();
    }

    protected void bindMetroService(final IMetroService metroService) {
        this.metroService = metroService;
    }

    /**
     * The field is cleared only if the departing service is the one bound, so an unbind that
     * arrives after a replacement bind keeps the new reference. Both unbind methods below follow
     * the same rule.
     */
    protected void unbindMetroService(IMetroService service) {
        if (metroService == service) {
            metroService = null;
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

    protected void bindSdkProvider(ISdkProvider sdkProvider) {
        this.sdkProvider = sdkProvider;
    }

    protected void unbindSdkProvider(ISdkProvider provider) {
        if (sdkProvider == provider) {
            sdkProvider = null;
        }

    }
}
