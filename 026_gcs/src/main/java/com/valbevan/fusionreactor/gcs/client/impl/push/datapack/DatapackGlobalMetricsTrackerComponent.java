/*
 * Tracks which metric series get reported to the cloud, and builds a JSON-shaped map of their
 * latest one-minute aggregates on request. Built-in series are chosen by regex patterns from the
 * bundle entry series.txt. Custom series come from patterns in custom_series.txt under the
 * instance location, from SERIES_SEND_TO_CLOUD events and from direct API calls. Activation reads
 * settings and patterns first, then registers the event handler and scans existing series while
 * holding startupMutex, so an early event waits for the scan to finish. toJsonMap walks both
 * series lists and uses lastSentPacks so each aggregate package is sent only once.
 */
package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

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
 * An independent component to be the FRAPI Cloud's interface to the metro services.
 *
 */
@SuppressWarnings("deprecation")
@Component(immediate=true, policy=ConfigurationPolicy.IGNORE)
@Service
public class DatapackGlobalMetricsTrackerComponent implements EventHandler, IDatapackGlobalMetricsTracker {
    
    /**
     * Mandatory references are injected through the bind methods before activate runs; activate
     * takes the IMetro instance from this service.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notifier;
    
    private static final String LOG_PREFIX = "DGMTC";

    /**
     * Kept from activate and used later for bundle access when reading series.txt and when
     * registering the event handler.
     */
    private ComponentContext context;

    private LogService log;

    /**
     * Filled once during activation; both trackKnownSeries and handleEvent match series IDs
     * against these patterns.
     */
    private List<Pattern> builtinPatterns = new ArrayList<Pattern>();

    /**
     * IDs reported without a prefix. A CopyOnWriteArrayList lets generateFromSeries iterate over a
     * snapshot while event handling adds entries.
     */
    private List<String> builtinSeries = new CopyOnWriteArrayList<String>();

    private List<Pattern> customPatterns = new ArrayList<Pattern>();

    /**
     * Custom IDs, capped at CUSTOM_SERIES_LIMIT by addTrackedCustomSeries and reported with a
     * "/custom" prefix.
     */
    private List<String> customSeries = new CopyOnWriteArrayList<String>();

    private ServiceRegistration<EventHandler> eventHandlerRegistration;
    
    private static final String PATTERN_FILE = "series.txt";
    /**
     * Held by activate around handler registration and the initial scan, and by handleEvent, so
     * events are not processed alongside the scan.
     */
    private final Object startupMutex = new Object();

    /**
     * Milliseconds read from the system property fr.gcs.skew; stays 0 when the property is absent
     * or not a number.
     */
    private long skew = 0;

    private IMetro metro;

    /**
     * At most two custom series are tracked at once; see addTrackedCustomSeries for how the oldest
     * is dropped.
     */
    private static int CUSTOM_SERIES_LIMIT = 2;
	private static final int PUSH_INTERVAL_DEFAULT = 60;
	public static final String CLOUD_AG_ID = "gcs";
	public static final String SYSCONFIG_GCS_CLIENT_PUSH_INTERVAL = "fr.gcs.push.interval";
	private static final String CUSTOM_PATTERN_FILE = "custom_series.txt";
	/**
	 * Push interval in seconds, taken from fr.gcs.push.interval with a default of 60.
	 */
	private int intervalSeconds;


	protected void activate(ComponentContext context) {

        this.context = context;
        
        new ApiUtils();
        log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);
        this.metro = this.metroService.service();

        // Settings and both pattern lists are loaded before the handler is registered, so the
        // first event already sees the full patterns.
        readDefaults();
        readBuiltinSeriesPatterns();
        readAddonSeriesPatterns();

        synchronized (startupMutex) {
            
            startEventHandler();
            trackKnownSeries();
            
        }

        log.log(LogService.LOG_DEBUG, "Component activated.");
    }


    /**
     * The handler is unregistered first, and only then are the tracked lists cleared.
     */
    protected void deactivate(ComponentContext context) {
        log.log(LogService.LOG_DEBUG, "Component deactivated.");
        
        stopEventHandler();
        
        builtinSeries.clear();
        customSeries.clear();
        builtinPatterns.clear();
        
    }
    
    private void readDefaults() {
    	

    	// Integer.parseInt throws NumberFormatException for a non-numeric setting, and that
    	// exception propagates out of activate.
    	String interval = ApiUtils.getConfigItem(null, null, SYSCONFIG_GCS_CLIENT_PUSH_INTERVAL, String.valueOf(PUSH_INTERVAL_DEFAULT));
    	this.intervalSeconds = Integer.parseInt(interval);
    	
    	skew = Long.getLong("fr.gcs.skew", 0);
    	
    }


    /**
     * Bundle.getEntry returns null when series.txt is absent. The resulting NullPointerException
     * is caught by the generic handler, and builtinPatterns is left empty.
     */
    private void readBuiltinSeriesPatterns() {
        
        log.log(LogService.LOG_DEBUG, "Reading series patterns.");

        InputStream stream = null;
        
        try {
            
            stream = this.context.getBundleContext().getBundle().getEntry(PATTERN_FILE).openStream();
            readPatternsFromStream(stream, this.builtinPatterns);
            
        } catch (IOException ioe) {
            
            log.log(LogService.LOG_WARNING, "Warning:  Couldn't read Series patterns: " + ioe.getMessage());
            ioe.printStackTrace();
            
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each line of the stream becomes one pattern. A leading "/" is added when missing, so "web/x"
     * and "/web/x" compile to the same pattern. A line that is not a valid regex is logged and
     * skipped.
     */
    private void readPatternsFromStream(InputStream stream,
			List<Pattern> targetList) {
		
        // No charset is given, so the platform default encoding decodes the file.
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);
        String line;
        
        try {
            
            while ((line = br.readLine()) != null) {
                
                // Example: the line "web/.*" becomes "/web/.*", which then matches the whole ID
                // "/web/requests".
                if (!line.startsWith("/")) {
                    line = "/" + line;
                }
                
                final Pattern p;
                try {
                    // matchesAny uses matches(), so a pattern has to cover the entire series ID,
                    // not just part of it.
                    p = Pattern.compile(line);
                } catch (PatternSyntaxException e) {
                    log.log(LogService.LOG_WARNING, "Skipping invalid series pattern: " + line);
                    continue;
                }
                targetList.add(p);
                log.log(LogService.LOG_DEBUG, "  Loaded series pattern:  " + p.toString());
            }
            
            br.close();
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try{ br.close(); } catch (IOException ioe) { }
        }
		
	}


	/**
	 * A missing custom_series.txt is logged at debug level only, and customPatterns stays empty.
	 */
	private void readAddonSeriesPatterns() {
		
		String location = this.configuration.getStringValue("instance_location");
		File addonFile = new File(location + File.separator + CUSTOM_PATTERN_FILE); 
		try {
			InputStream stream = new FileInputStream(addonFile);
			readPatternsFromStream(stream, this.customPatterns);
		} catch (FileNotFoundException e) {
			log.log(LogService.LOG_DEBUG, "Addon pattern file " + addonFile.getPath() + " not found.");
		}
		
	}


	private void startEventHandler() {
        
        // The topics are plain string literals, and handleEvent compares against these same
        // literals to choose a branch.
        String[] topics = new String []{ "SERIES_REGISTERED_EVENT_TOPIC", "SERIES_SEND_TO_CLOUD_EVENT_TOPIC" };
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put(EventConstants.EVENT_TOPIC, topics);

        // Registering this object as an EventHandler service with the topic property is what
        // subscribes it to events through the OSGi whiteboard.
        eventHandlerRegistration = this.context.getBundleContext().registerService(EventHandler.class, this, props);
    }
    
    private void stopEventHandler() {
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
        }
    }


    /**
     * Only built-in patterns are applied to series that already exist. Custom patterns take effect
     * through SERIES_REGISTERED events in handleEvent.
     */
    private void trackKnownSeries() {
        
        List<Series<?>> allSeries = this.metro.getAllSeries();
        
        for (Series<?> series : allSeries) {
            
            if (matchesAny(series.getId(), this.builtinPatterns)) {
                startFor(series.getId(), this.builtinSeries);
            }
        }
    }


    /**
     * Adds the ID only when it is absent, so repeated registrations of one series leave a single
     * entry.
     */
    private void startFor(String id, List<String> seriesList) {
    	
    	if (!seriesList.contains(id)) {
    		seriesList.add(id);
    	}
        
    }


    /**
     * Returns true at the first pattern that matches the whole string; an empty pattern list gives
     * false.
     */
    private static final boolean matchesAny(String string, List<Pattern> patterns) {
        
        for (Pattern pattern : patterns) {
            
            if (pattern.matcher(string).matches()) 
                return true;
            
        }
        
        return false;
    }
    
    /**
     * Result shape is {"metrics":[{"id":..., "aggregate":{"sum","count","min","max","sos"}}]},
     * with built-in series first and then custom ones. Example: custom ID "/app/x" is emitted as
     * "/custom/app/x".
     */
    public Map<String,Object> toJsonMap(Date datum) {

        List<Map<String,Object>> returnMetricList = new ArrayList<Map<String,Object>>();
        
        generateFromSeries(returnMetricList, this.builtinSeries, null, datum);
        generateFromSeries(returnMetricList, this.customSeries, "/custom", datum);
        
        Map<String, Object> metricMap = new LinkedHashMap<String, Object>();
        metricMap.put("metrics", returnMetricList);
		return metricMap;
    }


	private void generateFromSeries(List<Map<String,Object>> returnMetricList, List<String> seriesList, String prefix, Date datum) {
		
	    synchronized(returnMetricList) {
	        
	        for (String id : seriesList) {

	            // An ID whose series is not, or is no longer, registered in metro is skipped
	            // without being removed from the list.
	            Series<?> series = this.metro.getSeries(id);

	            if (series == null) {
	                continue;
	            }
	            
	            if (Boolean.getBoolean("fr.debug.gcs.7498")) {
	                seriesList.add("/foo");
	            }
	            
	            // Null means the series has no new one-minute package since the last call, so it
	            // contributes no entry this time.
	            AggregatePackage iap = getAggregatePackage(series, datum);

	            if (iap == null) {
	                continue;
	            }
	            
	            Map<String, Object> metric = new LinkedHashMap<String, Object>();
	            metric.put("id", (prefix == null ? id : prefix + id));
	            
	            Map<String, Object> agMap = new LinkedHashMap<String, Object>();
	            agMap.put("sum", iap.getSum());
	            agMap.put("count", iap.getCount());
	            agMap.put("min", iap.getMin());
	            agMap.put("max", iap.getMax());
	            agMap.put("sos", iap.getSumOfSquares());
	            
	            metric.put("aggregate", agMap);
	            
	            returnMetricList.add(metric);

	        }
	    }
	}


    /**
     * Maps each series to the package last returned for it; it is compared by reference to avoid
     * resending an unchanged package.
     */
    private final Map<Series<?>, AggregatePackage> lastSentPacks = Collections.synchronizedMap(new HashMap<Series<?>, AggregatePackage>());
    private INotification missedRotNotification;

    /**
     * The first call for a series stores and returns its newest "1m" package. Later calls return
     * null while the newest package is the same object, and otherwise store and return the new
     * one. Example: call 1 returns P1; call 2, with P1 still newest, returns null and logs a
     * stall; after rotation to P2, call 3 returns P2. A stored null, which arises only when the
     * first newest point held no package, yields a warning and null.
     */
    private AggregatePackage getAggregatePackage(Series<?> series, Date currentDatumDate) {

        SeriesAggregator aggregator = series.getAggregator("1m");
        if (aggregator == null || aggregator.getNewestDataPoint() == null) {
            return null;
        }

        AggregatePackage newestAgPack = aggregator.getNewestDataPoint().getPoint();
        
        synchronized (lastSentPacks) {

            if (!lastSentPacks.containsKey(series)) {
                lastSentPacks.put(series, newestAgPack);
                return newestAgPack;
            }

            AggregatePackage lastPack = lastSentPacks.get(series);

            if (lastPack != null) {

                if (newestAgPack == lastPack) {
                    log.log(LogService.LOG_DEBUG, "Series has stalled: " + series.getId());
                    return null;
                } else {
                    lastSentPacks.put(series, newestAgPack);
                    return newestAgPack;
                }

            } else {

                log.log(LogService.LOG_WARNING, "Warning:  Series " + series.getId() + " is being tracked, but has no aggregate pack.");
                return null;

            }
        }
    }
    
    
    private boolean detectMissedRotation(Date datum) {
        return (System.currentTimeMillis() - (datum.getTime() + this.skew)) > (this.intervalSeconds * 1000);
    }

    private final String NOTIFIER_ID = "362753fa-2af4-4617-ab68-6cc99b062b9e";
    private final String NOTIFIER_NAME = "FusionReactor Cloud";

    private final void doMissedRotationNotify() {
        
        if (this.missedRotNotification == null) {
            this.missedRotNotification = this.notifier.getNotification("FusionReactor Cloud Data Error", 
                                                                            "The task which collects and ships data to FusionReactor Cloud has missed one or more scheduled executions, possibly due to machine hibernation.  This may cause gaps to appear in the Cloud data.", 
                                                                            true, 
                                                                            new INotificationSource() {
                public String getID() {
                    return NOTIFIER_ID;
                }
                public String getName() {
                    return NOTIFIER_NAME;
                }
            });
            
            this.notifier.registerNotification(this.missedRotNotification);
        }
        
    }


    /**
     * Already-tracked names return true without changing anything. At the limit, with
     * canDiscardExisting, the oldest entry at index 0 is dropped. Example: with limit 2 and list
     * [a, b], adding c gives [b, c]; without permission it returns false and the list is
     * unchanged.
     */
    public boolean addTrackedCustomSeries(boolean canDiscardExisting, String seriesName) {
        
        // Locking the list makes the contains, size and add steps one unit with respect to other
        // callers that lock it.
        synchronized (customSeries) {
            
            if (customSeries.contains(seriesName)) {
                log.log(LogService.LOG_DEBUG, "Custom series - add - Already tracked: " + seriesName);
                return true;
            }
            
            if (customSeries.size() == CUSTOM_SERIES_LIMIT) {
                
                if (!canDiscardExisting) { 
                    log.log(LogService.LOG_DEBUG, "Custom series - add - full but can't discard for new series " + seriesName);
                    return false;
                } else {
                    log.log(LogService.LOG_DEBUG, "Custom series - add - full and discarding existing series for new series " + seriesName);
                    customSeries.remove(0);
                }
            }

            log.log(LogService.LOG_DEBUG, "Custom series - add - " + seriesName);
            customSeries.add(seriesName);
        }

        return true;
    }
    
    
    public boolean removeTrackedCustomSeries(String seriesName) {
        
        log.log(LogService.LOG_DEBUG, "Custom series - remove - " + seriesName);
        // Not wrapped in the list lock; CopyOnWriteArrayList.remove is atomic on its own and
        // returns false for an unknown name.
        return customSeries.remove(seriesName);
    }

    
    public String[] getTrackedCustomSeries() {
        
        synchronized(customSeries) {
            // Returns a new array, so callers cannot change the tracked list through it.
            return customSeries.toArray(new String[customSeries.size()]); 
        }
    }
    
    
    public String[] getTrackedSeries() {
        
        synchronized(builtinSeries) {
            return builtinSeries.toArray(new String[builtinSeries.size()]); 
        }
    }


    public void handleEvent(Event event) {
        
        synchronized (startupMutex) {
            
            if (event.getTopic().equals("SERIES_REGISTERED_EVENT_TOPIC")) {
                
                // The SERIES_ID property is required; toString on a missing property throws
                // NullPointerException.
                String id = event.getProperty("SERIES_ID").toString();
                
                // Built-in patterns take precedence, so an ID matching both kinds is tracked only
                // as built-in.
                if (matchesAny(id, this.builtinPatterns)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for builtin: " + id);
                    startFor(id, this.builtinSeries);
                    
                } else if (matchesAny(id, this.customPatterns)) {
                    log.log(LogService.LOG_DEBUG, "EventHandler:  Starting Series for custom: " + id);
                    
                    // addTrackedCustomSeries already adds the ID, so the following startFor finds
                    // it present and leaves the list unchanged.
                    if(addTrackedCustomSeries(true, id)) {
                        startFor(id, this.customSeries);
                    }
                    
                } else if (this.customSeries.contains(id)) { //if the tracking was set externally by another provider, start up sending.
                    startFor(id, this.customSeries);
                }
            } else if (event.getTopic().equals("SERIES_SEND_TO_CLOUD_EVENT_TOPIC")) {
                
                // The ID is added as custom whether or not metro knows it yet; generateFromSeries
                // skips it until the series exists.
                String id = event.getProperty("SERIES_ID").toString();
                log.log(LogService.LOG_DEBUG, "EventHandler:  FRAPI Cloud - Starting Series for custom: " + id);
                addTrackedCustomSeries(true, id);
                if (this.metro.getSeries(id) != null) {
                    startFor(id, this.customSeries);
                }
            }
        }
    }

    
    // **********************************************
    // DM OSGI
    // **********************************************    
    

    
    protected void bindMetroService(IMetroService metroService) {
        // Bound by the declarative services runtime through the @Reference fields.
        this.metroService = metroService;
    }


    protected void unbindMetroService(IMetroService service) {
        // The identity check stops an unbind of an older service from clearing a newer one that
        // was already bound.
        if (this.metroService == service) {
            this.metroService = null;
        }
    }
    
    
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }


    protected void unbindConfiguration(IConfiguration configuration) {
        // Same identity guard as unbindMetroService, applied to the configuration reference.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
    
    
    protected void bindNotifier(INotificationService notifier) {
        this.notifier = notifier;
    }


    protected void unbindNotifier(INotificationService service) {
        // Same identity guard, applied to the notification service reference.
        if (this.notifier == service) {
            this.notifier = null;
        }
    }
    
}
