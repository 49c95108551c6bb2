/*
 * Runs the control channel to the cloud collector as an OSGi component. Activation reads the
 * endpoint, enable flag and fruid from configuration, then starts a ConnectionRetryThread. That
 * thread builds a SignalWebSocketClient, authenticates by sending a connection request and reading
 * the reply from the shared MessagePipeline, and then starts a SignalCommunicatorThread. The
 * fields sct, crt, client, pipeline, connected and reconnectionDelay are shared between OSGi
 * callback threads and the retry thread; most lifecycle methods synchronize on the component
 * itself. handleEvent and licenseChanged react to socket drops, server disconnect messages,
 * reconfiguration, proxy, fruid and license changes by shutting down and restarting. getMetrics
 * reports the resulting state.
 */
package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.config.osgi.events.ProxyEvent;
import com.valbevan.fusionreactor.gcs.signal.api.AuthenticationInformation;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.gcs.signal.api.IFRProxyConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnector;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ConnectionEndpointException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.ConnectionRequestMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DisconnectMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.gcs.signal.impl.mp.MessagePipeline;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * SignalComponent
 * <p>
 * This is the main component for the communications with the Cloud Collector.
 * Creates sockets, and then connects them to the Signal Communications Thread.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class SignalComponent implements ISignalConnectorFactory, EventHandler, IFrameworkLicenseCallback {

    // constants

    public static final String SYSCONFIG_GCS_ENDPOINT_KEY = "fr.gcs.client.endpoint";

    /**
     * Used as the thread name of every ConnectionRetryThread, each created in the shared thread
     * group.
     */
    public static final String RETRY_THREAD_NAME = "FusionReactor - Signal - Cloud Communicator Connection Retry";

    /**
     * Read at activation and on proxy-driven restarts; reconfigure events also carry the new
     * enable flag under this same key.
     */
    private static final String SYSCONFIG_GCS_ENABLE_KEY = "fr.gcs.client.enabled";
    /**
     * With no configured value the channel stays disabled, so doStartup returns before opening
     * anything.
     */
    private static final boolean GCS_ENABLE_DEFAULT = false;
    /**
     * Passed with the short key "fruid" to ApiUtils.getConfigItem wherever the fruid is reread.
     */
    private static final String SYSCONFIG_GCS_FRUID_KEY = "fr.gcs.client.fruid";
    private static final String SYSCONFIG_CLOUD_GROUP = "fr.cloud.group";

    // injected dependencies

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    /**
     * Supplies the endpoint, enable flag, fruid, cloud group and the server start values sent in
     * the connection request.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    /**
     * Bus handed to the web socket client and communicator thread, and used to repost reconfigure
     * events; lifecycle start/stop events go through eventAdmin instead.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin bus;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notificationService;

    /**
     * Holds this component's persisted configuration, where the last shown message-of-the-day id
     * is stored.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    /**
     * Decides whether a proxy event needs a restart, and is handed to each new web socket client.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFRProxyConfiguration proxyConfiguration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    /**
     * Its key is read at activation and again on every connection attempt, so a key that changes
     * between attempts is picked up.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicense license;

    /**
     * Receives every control-channel transition recorded by setIsConnected.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICloudStateLogger cloudStateLogger;
    /**
     * Volatile because the retry thread writes it while the event handler, shutdown and metrics
     * read it from other threads; a new instance is made for each successful connection.
     */
    private volatile SignalCommunicatorThread sct;
    /**
     * Created once, lazily, and then kept across restarts; shutdown drains it but never discards
     * it, so connectors from getConnector keep working with later clients.
     */
    protected MessagePipeline pipeline;
    /**
     * Replaced by tryConnect on every connection attempt and cleared by doShutdown after a
     * blocking close.
     */
    private SignalWebSocketClient client;
    private ComponentContext context;
    private String endpoint;
    /**
     * Gates doStartup, the retry loop condition and the handling of socket-drop events.
     */
    private boolean enabled;
    private URI uri;
    private String fruid;
    /**
     * Either null or a one-element array holding the "cloud.group" value; it goes into every
     * connection request.
     */
    private String[] cloudgroup;
    /**
     * Set only when an ack carrying a service tier arrives; metrics show it while connected.
     */
    public AuthenticationInformation authenticationInformation;
    /**
     * Shared source attached to both the message-of-the-day and authentication-failure
     * notifications.
     */
    public static NotificationSource SIGNAL_NOTIFICATION_SOURCE = new NotificationSource();
    /**
     * Changed only through setIsConnected, so each transition also reaches the cloud state logger.
     */
    public volatile boolean connected = false;
    /**
     * Reset on socket drops, server disconnects and each successful connection; getConnectionTime
     * and metrics report it.
     */
    public Date connectionStateChange = new Date();
    /**
     * A fresh tracker is built by each doStartup, handed to each communicator thread and shut down
     * by doShutdown.
     */
    private ImmediateResponderTracker immediateTracker;
    /**
     * False until activate finishes and again once deactivate starts; handleEvent ignores every
     * event while it is false.
     */
    private volatile boolean active = false;
    private static final String SYSPROP_INHIBIT_WS_COMPRESSOR = "fr.gcs.cc.compress";
    /**
     * Read once when the class loads, with default "true"; setting the property later has no
     * effect on CLIENT_FEATURES.
     */
    public static boolean WS_COMPRESSOR = Boolean.parseBoolean(System.getProperty(SYSPROP_INHIBIT_WS_COMPRESSOR, "true"));
    /**
     * With compression on, clients advertise one feature in the connection request; with it off,
     * the array is empty.
     */
    public static final String[] CLIENT_FEATURES = WS_COMPRESSOR ? new String[]{"simple_compress_gzip"} : new String[0];
    /**
     * The last key seen; licenseChanged compares new cloud licenses against it to skip needless
     * restarts.
     */
    private String licenseKey;
    /**
     * The current retry thread; doShutdown halts it, and socket-drop handling checks it to avoid
     * starting a second one.
     */
    private ConnectionRetryThread crt;

    // OSGI annotations
    @Activate
    protected synchronized void activate(ComponentContext context) throws Exception {
        // Stored first because start and doStartup both need its bundle context.
        this.context = context;

        log(LogService.LOG_DEBUG, "Activating.");
        // Captured so a later licenseChanged can tell whether the key really changed.
        licenseKey = this.license.getLicenseKey();
        this.endpoint = config.getStringValue(SYSCONFIG_GCS_ENDPOINT_KEY);
        boolean enabled = config.getBooleanValue(SYSCONFIG_GCS_ENABLE_KEY, GCS_ENABLE_DEFAULT);

        // When no fruid is configured, start returns early and the component stays idle but
        // active, waiting for a license or fruid event to call start again.
        start(enabled, endpoint);
        // Set last; because handleEvent is synchronized on the same monitor, events delivered
        // during start wait and then see the component as active.
        active = true;
    }

    /**
     * Empty; configuration changes reach this component through the reconfigure, proxy and
     * configuration-change topics in handleEvent instead.
     */
    @Modified
    protected synchronized void modified(final ComponentContext context) {

    }

    /**
     * Restarts with the stored fields and does not reread configuration. Shutdown and startup each
     * take the monitor separately, so another synchronized call can run between them. A bad
     * endpoint is only printed.
     */
    public void restartClient() {
        try {
            doShutdown(true);
            doStartup(context);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    // ISignalConnectionFactory implementation

    public ISignalConnectorFactory.ESignalConnectionState getConnectionState() {
        // Derived only from the connected flag, so it reports DISCONNECTED while a retry thread is
        // still trying.
        return isConnected() ? ISignalConnectorFactory.ESignalConnectionState.CONNECTED : ISignalConnectorFactory.ESignalConnectionState.DISCONNECTED;
    }

    public String getEndpoint() {
        return endpoint;
    }

    // private SignalComponent details

    private synchronized void start(boolean enabled, String endpoint) {
        // Registered before the configuration check, so license and fruid events still arrive
        // while startup is paused; the call does nothing if a registration already exists.
        registerEventHandler(context.getBundleContext());

        // readConfiguration signals a missing fruid with a NullPointerException, which is turned
        // into a paused startup rather than a failure.
        try {
            readConfiguration(enabled, endpoint);
        } catch (NullPointerException npe) {
            log(LogService.LOG_INFO, npe.getMessage());
            log(LogService.LOG_INFO, "Will pause startup until license has been activated.");
            log(LogService.LOG_DEBUG, npe.getMessage(), npe);
            return;
        }

        log(LogService.LOG_DEBUG, "** GCS CLOUD CONFIGURATION **");
        log(LogService.LOG_DEBUG, "FRUID: " + fruid + ",  CC endpoint: " + endpoint.toString());
        log(LogService.LOG_DEBUG, "ENABLED: " + enabled);
        log(LogService.LOG_DEBUG, "** DONE **");

        try {
            // doStartup itself returns at once when the channel is disabled.
            doStartup(context);
        } catch (URISyntaxException e) {
            log(LogService.LOG_INFO, "GCE endpoint is invalid!");
            log(LogService.LOG_DEBUG, e.getMessage(), e);
        }
    }

    /**
     * All four fields are assigned before the fruid check, so even a throwing call leaves enabled
     * and endpoint updated; for example, enabled true with no fruid stores true and then throws.
     */
    private void readConfiguration(boolean enabled, String endpoint) {
        this.endpoint = endpoint;

        this.fruid = ApiUtils.getConfigItem(config, "fruid", SYSCONFIG_GCS_FRUID_KEY, null);

        // Only a single group value is supported; it is wrapped into a one-element array.
        String cloudGroupProperty = config.getStringValue("cloud.group");
        if (cloudGroupProperty != null) {
            this.cloudgroup = new String[]{cloudGroupProperty};
        } else {
            this.cloudgroup = null;
        }

        this.enabled = enabled;

        if (fruid == null) {
            throw new NullPointerException("No FRUID was available in this instance.  The GCS Signal system requires a FRUID to have been assigned to this instance prior to contacting the Cloud Collector system.");
        }
    }

    /**
     * Counts startups that got past the enable check and URI parse, so comparing two reads of
     * getStartId shows whether a startup happened in between.
     */
    private long startId = 0;
    /**
     * Written by the retry thread when an attempt fails, and passed to the state logger when a
     * socket drop is handled.
     */
    private Exception lastException;
    /**
     * Non-null while this instance is registered as an event handler; it stops
     * registerEventHandler from registering twice.
     */
    ServiceRegistration serviceRegistration;

    /**
     * Order matters: the tracker exists before any communicator thread, the pipeline exists before
     * any client, and the start event and startId follow only once the retry thread is running.
     */
    private synchronized void doStartup(ComponentContext context) throws URISyntaxException {
        if (!enabled) {
            return;
        }

        immediateTracker = new ImmediateResponderTracker(context, log);

        // A malformed endpoint throws here, after the new tracker is built but before any retry
        // thread starts.
        this.uri = new URI(endpoint);

        if (pipeline == null) {
            log(LogService.LOG_DEBUG, "Pipeline-debug: pipeline is being created.");
            this.pipeline = new MessagePipeline(context.getBundleContext());
            log(LogService.LOG_DEBUG, "Created message pipeline.");
        }

        // Delay 0 means run skips the initial sleep and tries to connect at once.
        crt = new ConnectionRetryThread(context, uri, fruid, 0);
        crt.start();

        // Posted with an empty property set; only the topic carries meaning.
        eventAdmin.postEvent(new Event("signal_connector_start", (Dictionary) new Hashtable()));

        startId++;
    }

    public synchronized long getStartId() {
        return startId;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception e) {
        this.lastException = e;
    }

    /**
     * Shutdowns requested through this overload are always reported as self-originated.
     */
    private void doShutdown() {
        doShutdown(true);
    }

    /**
     * Stops things in dependency order: the communicator thread first, then the retry thread
     * (which may wait up to 5 seconds to join), the tracker, the pipeline drain, and finally a
     * blocking close of the client.
     */
    private synchronized void doShutdown(boolean selfOriginated) {
        log(LogService.LOG_DEBUG, "Attempting to shutdown Signal Component.");
        if (this.sct != null) {
            sct.halt(selfOriginated);
            this.sct = null;
        }
        if (this.crt != null) {
            crt.halt();
            this.crt = null;
        }

        if (immediateTracker != null) {
            immediateTracker.shutdown();
            immediateTracker = null;
        }

        // The pipeline is drained but kept, so getConnector and the next startup reuse the same
        // instance.
        if (pipeline != null) {
            pipeline.drain();
            log(LogService.LOG_DEBUG, "Pipeline-debug: pipeline is being drained.");
        }
        if (this.client != null) {
            try {
                this.client.closeBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.client = null;
        }
        // The client is already null here, so no channel exception is attached to this transition.
        this.setIsConnected(false, "Orderly shutdown; Self originated: " + selfOriginated, null);
        // Checked because an unbind during deactivation can already have cleared eventAdmin.
        if (eventAdmin != null) {
            eventAdmin.postEvent(new Event("signal_connector_stop", (Dictionary) new Hashtable()));
        }
    }

    private void registerEventHandler(final BundleContext bundleContext) {
        if (serviceRegistration != null) {
            return;
        }

        log(LogService.LOG_DEBUG, "Registering event handler for Signal");

        // handleEvent compares topics against these exact strings, so any change here has to be
        // made there too.
        String[] topics = new String[]{
                "com/valbevan/fusionreactor/gcs/signal/impl/ws_disconnect",
                "fusionreactor/gcs/configuration/reconfigure",
                "com/valbevan/fusionreactor/gcs/sisgnal/impl/message_disconnect",
                "proxyEvent",
                "anyConfigurationChangeEvent"
        };
        Dictionary<String, Object> props = new Hashtable<>();
        props.put(org.osgi.service.event.EventConstants.EVENT_TOPIC, topics);
        // Registered as a separate EventHandler service pointing at this instance, so the event
        // admin delivers these topics to handleEvent.
        serviceRegistration = bundleContext.registerService(EventHandler.class.getName(), this, props);
    }

    private void deregisterEventHandler(final BundleContext bundleContext) {
        if (this.serviceRegistration != null) {
            log(LogService.LOG_DEBUG, "Deregistering event handler for Signal");
            serviceRegistration.unregister();
            this.serviceRegistration = null;
        }
    }

    /**
     * JSON of the most recent authentication reply; shown in metrics whether or not the channel is
     * connected.
     */
    private String authResponseMessage = "[No Authentication Attempts Yet]";
    /**
     * Set when a server disconnect message is handled and consumed by the next socket-drop event,
     * which then resets it to -2.
     */
    private long reconnectionDelay = -2; // magic flag default "not set"

    // EventHandler Implementation

    public synchronized void handleEvent(Event event) {
        // Drops everything that arrives before activation completes or after deactivation begins.
        if (!active) {
            return;
        }

        String topic = event.getTopic();

        // Socket drop: record the disconnect, then start a new retry thread unless a live,
        // unhalted one already exists.
        if (topic.equals("com/valbevan/fusionreactor/gcs/signal/impl/ws_disconnect")) {
            if (!isEnabled()) {
                return;
            }

            setIsConnected(false, "Websocket disconnect, reconnecting. ", getLastException());
            this.connectionStateChange = new Date();
            log(LogService.LOG_WARNING, String.format("[%s] - Signal was disconnected. Attempting to reconnect to %s.", Thread.currentThread().getName(), endpoint));

            if (crt != null && crt.isAlive() && !crt.halt) {
                log(LogService.LOG_DEBUG, "  -- CRT is alive -> return.");
                return;
            }
            // Any stored value other than -2, including -1, goes to the new thread, which sleeps
            // that many ms or, for -1, returns at once; the field is then reset so the delay
            // applies only once.
            if (reconnectionDelay != -2) {
                this.crt = new ConnectionRetryThread(context, uri, fruid, reconnectionDelay);
                this.reconnectionDelay = -2;
            } else if (reconnectionDelay == -1) {
                return;
            } else {
                // Default path: the delay stays -2, so the thread retries immediately with the
                // normal backoff.
                this.crt = new ConnectionRetryThread(context, uri, fruid);
            }
            log(LogService.LOG_DEBUG, "  -- CRT new - starting.");
            this.crt.start();
        } else if (topic.equals("com/valbevan/fusionreactor/gcs/sisgnal/impl/message_disconnect")) {
            log(LogService.LOG_DEBUG, "Handling Disconnect Event.");
            // The disconnect message travels in the "message" event property.
            DisconnectMessage disco = (DisconnectMessage) event.getProperty("message"); //magic

            setIsConnected(false, "Server disconnect message; " + delayToString(disco), null);
            this.connectionStateChange = new Date();

            reconnectionDelay = -2L;

            // Permanent: the communicator thread is stopped quietly and no retry thread is
            // started.
            if (disco.getDelay() == DisconnectMessage.DELAY_PERMANENT) {
                log(LogService.LOG_WARNING, "Disconnected by server, permanent: " + disco.getReason());
                sct.haltQuietly();
            } else if (disco.getDelay() == DisconnectMessage.DELAY_DEFERRED) {
                log(LogService.LOG_DEBUG, "Disconnected by server, temporary (" + disco.getDelay() + "ms): " + disco.getReason());
                this.reconnectionDelay = 60000;
                sct.halt(false);
                crt = new ConnectionRetryThread(context, uri, fruid, reconnectionDelay);
                crt.start();
            } else {
                log(LogService.LOG_DEBUG, "Disconnected by server, temporary (" + disco.getDelay() + "ms): " + disco.getReason());
                this.reconnectionDelay = disco.getDelay();
                sct.halt(false);

                crt = new ConnectionRetryThread(context, uri, fruid, reconnectionDelay);
                crt.start();
            }
        } else if (topic.equals("fusionreactor/gcs/configuration/reconfigure") && event.containsProperty("ConfigDrivenComponentCanReconfigure") == false) {
            // Both the enable flag and SerialNumber are unboxed directly, so both properties must
            // be present on the event.
            boolean newEnabledValue = ((Boolean) event.getProperty(SYSCONFIG_GCS_ENABLE_KEY)).booleanValue();
            String url = (String) event.getProperty(SYSCONFIG_GCS_ENDPOINT_KEY);

            // The endpoint is updated even if the serial check below discards the event.
            if (url != null) {
                endpoint = url;
            }

            long serialNumber = ((Long) event.getProperty("SerialNumber")).longValue();

            try {
                log(LogService.LOG_DEBUG, "Reconfiguration Event: " + newEnabledValue + " Serial: " + serialNumber);
                // Only strictly newer serials restart; lastSeenSerial starts at -1, so serial 0 is
                // processed once and a repeat of 0 is discarded.
                if (serialNumber > lastSeenSerial) {
                    lastSeenSerial = serialNumber;
                    log(LogService.LOG_DEBUG, "Reconfiguration Event:  ... processing.");
                    doRestart(newEnabledValue);
                } else {
                    log(LogService.LOG_DEBUG, "Reconfiguration Event:  ... Discard.");
                }

                log(LogService.LOG_DEBUG, "Reconfiguration Event: " + endpoint + " Done");

                // The event is reposted with all its properties plus the marker, whether it was
                // processed or discarded.
                String[] names = event.getPropertyNames();
                Map<String, Object> newProps = new HashMap<String, Object>();

                for (String name : names) {
                    newProps.put(name, event.getProperty(name));
                }

                newProps.put("ConfigDrivenComponentCanReconfigure", true);
                Event repost = new Event(event.getTopic(), newProps);
                bus.postEvent(repost);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (event.getTopic().equals("proxyEvent")) {

            // Copies the proxy properties, skipping the topic list and any entry whose value is
            // "__DELETE__".
            Map<String, Object> newProps = new LinkedHashMap<String, Object>();
            for (String name : event.getPropertyNames()) {
                if (name.equals("event.topics")) {
                    continue;
                }
                if (event.getProperty(name).equals("__DELETE__")) {
                    continue;
                }

                // The system property "pxy" turns on console tracing of proxy handling.
                if (Boolean.getBoolean("pxy")) {
                    System.out.println("\t Adding name: " + name + ", " + event.getProperty(name));
                }

                newProps.put(name, event.getProperty(name));
            }
            if (newProps.isEmpty()) {
                // Don't dispatch an empty set of properties
            } else {
                Event newEvent = new Event(event.getTopic(), newProps);
                log(LogService.LOG_DEBUG, "Restarting on proxy config change.");
                if (Boolean.getBoolean("pxy")) {
                    System.out.println("SignalComponent:  handling event: " + newEvent + ", " + eventToString(newEvent));
                }

                // The proxy configuration decides whether a restart is needed; the restart uses
                // the enable flag currently held in configuration.
                if (proxyConfiguration.shouldRestart(newEvent)) {
                    doRestart(config.getBooleanValue(SYSCONFIG_GCS_ENABLE_KEY, GCS_ENABLE_DEFAULT));
                }
            }
        } else if (event.getTopic().equals("anyConfigurationChangeEvent")) {
            // Only configuration changes that include the fruid lead to a reconnection check.
            if (event.containsProperty("fruid")) {
                doFruidChange();
            }
        }
    }

    /**
     * Turns the delay constant into a label for the state log; for example, a deferred message
     * with reason "maintenance" gives "Delay Type: 'Delayed Reconnect', Reason: 'maintenance'".
     */
    private String delayToString(final DisconnectMessage disco) {
        String delayString;
        if (disco.getDelay() == DisconnectMessage.DELAY_PERMANENT) {
            delayString = "Permanent Disconnect";
        } else if (disco.getDelay() == DisconnectMessage.DELAY_IMMEDIATE) {
            delayString = "Immediate Reconnect";
        } else if (disco.getDelay() == DisconnectMessage.DELAY_DEFERRED) {
            delayString = "Delayed Reconnect";
        } else {
            delayString = "Unknown Reconnect";
        }

        String reason = disco.getReason();

        return String.format("Delay Type: '" + delayString + "', Reason: '" + reason + "'");
    }

    /**
     * The event handler for the SignalComponent receives a message about FRUID on ODL events.
     * <p/>
     * When such an event is received, the FRUID is inspected to see if it has actually changed.
     * If it has, the communication channel between the instance and the Cloud Collector is
     * stopped, and then started again with the newly configured FRUID.
     */
    public void doFruidChange() {
        // The fruid is reread from configuration and compared with the one in use; nothing happens
        // when they match.
        String configuredFruid = ApiUtils.getConfigItem(config, "fruid", SYSCONFIG_GCS_FRUID_KEY, null);

        if (fruid.equals(configuredFruid) == false) {
            // The log shows only the first 10 characters, so both fruids must be at least that
            // long.
            log(LogService.LOG_INFO, "GCS ODL Event Processor: Shutting down on ODL Renew event with new FRUID. Old:" + fruid.substring(0, 10) + "..., New:  " + configuredFruid.substring(0, 10) + "...");

            // Asks the client not to raise its disconnect event while the shutdown closes it.
            if (client != null) {
                client.setInhibitDisconnectEvent(true);
            }

            doShutdown(true);

            fruid = configuredFruid;
            log(LogService.LOG_INFO, "GCS ODL Event Processor: Starting up on ODL Renew event with new FRUID: " + fruid.substring(0, 10) + "...");
            // start reruns readConfiguration, which reads the fruid from configuration again
            // before connecting.
            start(enabled, endpoint);
        }
    }

    /**
     * Used only for "pxy" console tracing.
     */
    private static String eventToString(Event event) {
        StringBuffer sb = new StringBuffer("topic=" + event.getTopic() + " ");
        for (String name : event.getPropertyNames()) {
            sb.append("{" + name + "=" + event.getProperty(name).toString() + "} ");
        }

        return sb.toString();
    }

    /**
     * Always shuts down, but starts again only when the new flag is true; storing false afterwards
     * also stops later retry loops and socket-drop handling.
     */
    private void doRestart(boolean newEnabledValue) {

        doShutdown();
        setIsConnected(false, "DoRestart, new enablement: " + newEnabledValue, null);

        if (newEnabledValue) {
            start(newEnabledValue, endpoint);
        }

        this.enabled = newEnabledValue;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Deactivate
    protected synchronized void deactivate(ComponentContext context) {
        // Cleared first so no event is acted on while the handler is deregistered and the channel
        // shut down.
        active = false;
        log(LogService.LOG_DEBUG, "Deactivating");
        deregisterEventHandler(context.getBundleContext());
        doShutdown();
    }

    /**
     * Starts at -1 so the first reconfigure event, even with serial 0, is accepted.
     */
    private long lastSeenSerial = -1;

    /**
     * The last authentication-failure notification; a new one is posted only after the user
     * dismisses it.
     */
    DefaultNotification authFailureNotification = null;

    /**
     * Runs on the retry thread. It sends the connection request as JSON and waits up to 20 seconds
     * for the first reply on the pipeline's receive queue. An ack stores authentication
     * information, and a nak closes the client and throws. A reply that fails to parse, converts
     * to null, or is neither ack nor nak returns without throwing.
     */
    public void authenticate(final SignalWebSocketClient client, String fruid, String licenseKey) throws ConnectionEndpointException {
        log(LogService.LOG_INFO, "Authenticating...");
        ConnectionRequestMessage crm = new ConnectionRequestMessage(
                fruid,
                licenseKey,
                this.cloudgroup,
                this.config.getLongValue("server.start.time"),
                this.config.getBooleanValue("server.recoverystart"),
                CLIENT_FEATURES
        );
        JSONObject crmJson = new JSONObject();
        crm.toJson(crmJson);

        client.send(crmJson.toJSONString());

        // 20 * 1000 gives a 20000 ms wait; a null result means no reply came in that time.
        String incoming = pipeline.receiveQueuePoll(20 * 1000, TimeUnit.MILLISECONDS);
        if (incoming == null) {
            log(LogService.LOG_WARNING, "Authentication:  Cloud Collector response timed out.");
            // The disconnect event is suppressed for this close because the exception thrown next
            // already sends the retry loop into its backoff.
            client.setInhibitDisconnectEvent(true);
            client.close();
            throw new ConnectionEndpointException("Authentication:  Cloud Collector response timed out.");
        }

        JSONObject jsonMessage = null;
        JSONParser parser = new JSONParser();

        try {
            jsonMessage = (JSONObject) parser.parse(incoming);
        } catch (ParseException e) {
            log(LogService.LOG_WARNING, e.getMessage(), e);
            return;
        }

        log(LogService.LOG_DEBUG, "Authentication response: " + jsonMessage.toJSONString());
        BaseMessage message = new MessageFactory(context.getBundleContext()).convert(jsonMessage);

        if (message == null) {
            log(LogService.LOG_WARNING, "Authentication failed; null message returned from MessageFactory for json: " + incoming);
            return;
        }

        authResponseMessage = message.getSource().toJSONString();

        if (message instanceof AckMessage) {
            // Values are read by dotted paths into the reply; an ack without a service tier is
            // treated as a failed attempt so the retry loop tries again.
            Object st = message.nav("connection_info.service.tier");
            if (st == null) {
                log(LogService.LOG_WARNING, "Bad ack of authentication. Raising exception and trying again.");
                ConnectionEndpointException cee = new ConnectionEndpointException(message.toString());
                throw cee;
            }
            int serviceTier = ((Number) st).intValue();

            JSONArray sfArray = (JSONArray) message.nav("connection_info.server_features");
            String[] serverFeatures;

            if (sfArray != null) {
                // Server features become a String array; when the field is absent the array is
                // empty.
                serverFeatures = (String[]) sfArray.toArray(new String[sfArray.size()]);
            } else {
                serverFeatures = new String[0];
            }
            log(LogService.LOG_DEBUG, "Control Channel - Server Features: " + Arrays.asList(serverFeatures).toString());

            String motdMessage;
            URL motdUrl = null;
            Number n = (Number) message.nav("connection_info.service.motd.id");
            long motdId;

            // With no message id, the id is -1 and placeholder text and URL are used, and no
            // notification is posted.
            if (n == null) {
                motdId = -1;
                motdMessage = "FusionReactor - No Message.";
                try {
                    motdUrl = new URL("http://www.vendor.example/");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else {
                // With an id, the text and URL are each optional; a malformed URL is logged and
                // left null before the notification is posted.
                motdId = n.longValue();
                motdMessage = null;
                motdUrl = null;

                if (message.nav("connection_info.service.motd.message") != null) {
                    motdMessage = (String) message.nav("connection_info.service.motd.message");
                }

                if (message.nav("connection_info.service.motd.url") != null) {
                    String motdUrlString = (String) message.nav("connection_info.service.motd.url");

                    try {
                        motdUrl = new URL(motdUrlString);
                    } catch (MalformedURLException e) {
                        log(LogService.LOG_WARNING, "When parsing ack.connection_info, could not parse invalid Message of the Day URL: " + motdUrlString, e);
                    }
                }
                postMotdNotification(motdId, motdMessage, motdUrl);
            }

            authenticationInformation = new AuthenticationInformation(
                    serviceTier,
                    motdMessage,
                    motdUrl,
                    motdId,
                    serverFeatures
            );

            // The authentication information is attached to the ack under its payload key and also
            // handed to the client.
            message.setPayload(AuthenticationInformation.getPayloadKey(), authenticationInformation);

            client.setAuthenticationInformation(authenticationInformation);
            log(LogService.LOG_INFO, "Authenticated - pipeline open.");
        } else if (message instanceof NakMessage) {
            // Nak: the client is closed and blocks until done, with its disconnect event
            // suppressed.
            log(LogService.LOG_WARNING, "Authentication failed: " + ((NakMessage) message).toString());
            client.setInhibitDisconnectEvent(true);
            try {
                client.closeBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The exception carries the nak's disconnect payload, so the retry loop can take its
            // delay or stop on a permanent disconnect.
            ConnectionEndpointException cee = new ConnectionEndpointException(((NakMessage) message).toString());
            cee.setDisonnectMessage((DisconnectMessage) message.getPayload("disconnect"));
            postAuthFailureNotification(((NakMessage) message), (DisconnectMessage) message.getPayload("disconnect"));

            throw cee;
        }
    }

    /**
     * Key in this component's persisted configuration that holds the last shown message id as a
     * string.
     */
    private static final String CONFIG_ID = "motd.id";

    /**
     * The configuration PID is the class name with dots replaced by slashes. A message is shown
     * only when its id is above the stored one: with "7" stored, id 7 is skipped and id 8 is shown
     * and stored as "8".
     */
    private void postMotdNotification(long motdId, String motdMessage, URL motdUrl) {
        String configPid = this.getClass().getName().replace(".", "/");
        Configuration osgiconfig = null;
        try {
            osgiconfig = configAdmin.getConfiguration(configPid, null);
        } catch (IOException e) {
            log(LogService.LOG_WARNING, "Couldn't obtain OSGI Configuration", e);
            return;
        }

        Dictionary<String, Object> props = osgiconfig.getProperties();
        if (props == null) {
            props = new Hashtable<>();
        }
        String lastIdString = (String) props.get(CONFIG_ID);

        if (lastIdString != null) {
            long lastId = Long.parseLong(lastIdString);
            if (motdId <= lastId) {
                return;
            }
        }

        // The text is the message, then the URL if present, then the id, separated by blank lines.
        String messageString = motdMessage;
        if (motdUrl != null) {
            messageString += "\n\n" + motdUrl;
        }
        messageString += "\n\n[ID: " + motdId + "]";

        DefaultNotification notification = new DefaultNotification("Cloud Information Message ", messageString,
                (short) 0, true, SIGNAL_NOTIFICATION_SOURCE);
        // Ensure that this new MOTD is not sent to the Cloud Collector.
        notification.setCloudTransferInhibited(true);
        notificationService.getManagerInstance().registerNotification(notification);

        // The id is saved only after the notification is registered, so if the write fails the
        // same message can be shown again on the next connection.
        props.put(CONFIG_ID, String.valueOf(motdId));

        try {
            osgiconfig.update(props);
        } catch (IOException e) {
            log(LogService.LOG_WARNING, "Couldn't write OSGI Configuration", e);
        }
    }

    /**
     * Guards the check-and-create of the failure notification; authenticate runs on the retry
     * thread without holding the component monitor.
     */
    private Lock notificationLock = new ReentrantLock();

    /**
     * Creates a notification only when none exists or the previous one was dismissed, so repeated
     * failed attempts do not pile up notifications.
     */
    private void postAuthFailureNotification(NakMessage nak, DisconnectMessage disconnect) {
        notificationLock.lock();
        try {
            if ((authFailureNotification == null) || (authFailureNotification.isDismissed() == true)) {
                String nakString;
                NakError nakError = nak.getNakError();
                if (nakError != null) {
                    // Missing nak details or a missing disconnect message each get their own
                    // placeholder text in the diagnostic string.
                    nakString = String.format("NakError: ID=%s Messages='%s/%s'", nakError.getMessageId(), nakError.getMessage(), nakError.getMessageLong());
                } else {
                    nakString = "No NakError";
                }


                String discoString;
                if (disconnect != null) {
                    discoString = String.format("Disconnect: Delay=%s Reason='%s'", disconnect.getDelay(), disconnect.getReason());
                } else {
                    discoString = "No Disconnect";
                }

                String baseString = String.format("Authentication to FusionReactor Cloud has failed.  Diagnostic information: {%s} {%s}", nakString, discoString);
                log(LogService.LOG_WARNING, baseString);

                authFailureNotification = new DefaultNotification("Cloud Authentication Failed ", baseString,
                        (short) 1, true, SIGNAL_NOTIFICATION_SOURCE);
                authFailureNotification.setCloudTransferInhibited(true);

                notificationService.getManagerInstance().registerNotification(authFailureNotification);
            }
        } finally {
            notificationLock.unlock();
        }
    }

    @Override
    public synchronized ISignalConnector getConnector() {
        if (pipeline == null) {
            log(LogService.LOG_DEBUG, "Pipeline-debug: pipeline is being created.");
            this.pipeline = new MessagePipeline(context.getBundleContext());
            log(LogService.LOG_DEBUG, "Created message pipeline.");
        }

        return new SignalConnector(context.getBundleContext(), pipeline, this, log);
    }

    /**
     * True until the first setIsConnected call, so the first call is always logged, with NASCENT
     * as the old state.
     */
    private boolean nascent = true;

    /**
     * Logs only real transitions, plus the first call; for example, false followed by false logs
     * once. When no throwable is given, the current client's channel exception, if any, is
     * attached.
     */
    private void setIsConnected(boolean nuw, String text, Throwable throwableChain) {
        if (this.connected != nuw || nascent) {
            ICloudStateLogger.State oldState = nascent ? ICloudStateLogger.State.NASCENT : ICloudStateLogger.State.fromBoolean(this.connected);
            nascent = false;
            if (throwableChain == null && this.client != null) {
                throwableChain = client.getNettyChannelException();
            }

            cloudStateLogger.stateChange(ICloudStateLogger.Channel.CONTROL_CHANNEL, ICloudStateLogger.ChangeType.FIRST, oldState, ICloudStateLogger.State.fromBoolean(nuw), text, throwableChain);
        }
        this.connected = nuw;
    }

    public boolean isConnected() {
        return connected;
    }

    public Date getConnectionTime() {
        return connectionStateChange;
    }

    public AuthenticationInformation getAuthenticationInformation() {
        return authenticationInformation;
    }

    /**
     * Uses insertion order for display. The endpoint and handshake details appear only while
     * connected. The FRUID is masked to its first and last two characters, so "abcdef123456" shows
     * as "ab...56"; this needs a non-null fruid of at least two characters.
     */
    public Map<String, String> getMetrics() {
        Map<String, String> map = new LinkedHashMap<>();

        map.put("Global Enablement", String.valueOf(this.isEnabled()));
        map.put("Connected", String.valueOf(this.isConnected()));

        if (this.isConnected()) {
            map.put("GCS Cloud Endpoint", this.endpoint);

            if (this.getAuthenticationInformation() != null) {
                map.putAll(getAuthenticationInformation().getMetricMap());
            } else {
                map.put("GCS Cloud Handshake", "(none)");
            }
        }

        // not connected details

        String licenseKey = license.getLicenseKey();

        map.put("Last Authentication Response", authResponseMessage.toString());
        map.put("FRUID", fruid.substring(0, 2) + "..." + fruid.substring(fruid.length() - 2, fruid.length()));
        map.put("License Key", licenseKey);
        map.put("Connection Retry Thread Alive", String.valueOf(crt != null && crt.isAlive()));
        String stateChange = this.connectionStateChange.toString() + " (" + NumberFormat.getInstance().format(System.currentTimeMillis() - this.connectionStateChange.getTime()) + "ms)";
        map.put("Connection State Changed", connectionStateChange.toString());
        map.put("Signal Communicator Thread Alive", String.valueOf(sct != null && sct.isAlive()));
        // Thread liveness is found by scanning the JVM's threads rather than through a reference
        // to the thread.
        boolean dps = findDatapackThread();
        map.put("Datapack Periodic Shipping Thread Alive", String.valueOf(dps));

        // The communicator thread's own metrics are added only while it is alive.
        if (sct != null && sct.isAlive()) {
            map.putAll(sct.getMetrics());
        }

        // The prefix is the domain id and session id joined by a slash.
        map.put("Transit - Domain/Session Prefix", this.transit.getDomainId() + "/" + this.transit.getSessionId());

        return map;
    }

    /**
     * Looks at every thread known to Thread.getAllStackTraces and matches the name ignoring case;
     * it is true if any match is alive.
     */
    private boolean findDatapackThread() {
        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        boolean ok = false;

        for (Thread thread : threadSet) {
            if (thread.getName().toLowerCase().contains("periodic data particle shipping")) {
                if (thread.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Daemon thread that keeps trying to connect while the channel is disconnected, not halted and
     * enabled. Each failure sleeps for the current interval and then multiplies it by 1.2 up to 60
     * seconds: waits run 10000, 12000, 14400, ... ms and then stay at 60000. A disconnect message
     * in a failure can override the interval or end the thread.
     */
    private class ConnectionRetryThread extends Thread {

        private ComponentContext context;
        private URI uri;
        private String fruid;
        private volatile boolean halt = false;
        /**
         * Intervals are float milliseconds and are cast to int when used.
         */
        private float retryInterval = 10 * 1000;
        private float retryMultiplier = 1.2f;
        private float retryIntervalMax = 60 * 1000;
        /**
         * Set when run begins; halt needs it to interrupt and join, so halting a thread that has
         * not run yet only sets the flag.
         */
        private volatile ConnectionRetryThread us;
        /**
         * -2 means no initial delay, -1 means exit at once, and any positive value is slept before
         * the first attempt.
         */
        private long reconnectionDelay = -2;
        /**
         * halt holds this lock while it interrupts and joins, so the interrupt never lands in the
         * middle of creating a client in tryConnect.
         */
        private Lock clientStartupLock = new ReentrantLock();

        public ConnectionRetryThread() {
        }

        public ConnectionRetryThread(ComponentContext context, URI uri, String fruid) {
            super(FusionReactorThreadGroup.getThreadGroup(), RETRY_THREAD_NAME);

            this.context = context;
            this.uri = uri;
            this.fruid = fruid;
            this.setDaemon(true);
        }

        public ConnectionRetryThread(ComponentContext context, URI uri, String fruid, long reconnectionDelay) {
            this(context, uri, fruid);
            this.reconnectionDelay = reconnectionDelay;
        }

        /**
         * The flag is set before the interrupt, so the loop ends even if the interrupt hits
         * outside a sleep or join; the join waits at most 5 seconds.
         */
        public void halt() {
            halt = true;
            if (us != null) {
                log(LogService.LOG_DEBUG, "Halting connection retry thread " + us.getId());
                try {
                    clientStartupLock.lock();

                    log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " interrupting.");
                    us.interrupt();
                    try {
                        log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " joining.");
                        us.join(5 * 1000);
                        log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " joined.");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } finally {
                    clientStartupLock.unlock();
                }
                log(LogService.LOG_DEBUG, "Halted connection retry thread " + us.getId() + " done.");
            }
        }

        @Override
        public void run() {
            // Records the running thread so that halt, called from other threads, can interrupt
            // and join it.
            us = (ConnectionRetryThread) Thread.currentThread();

            log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " -> starting (" + halt + ", isConnected: " + isConnected() + ") " + uri);
            if (reconnectionDelay == -1) {
                log(LogService.LOG_WARNING, "FusionReactor Cloud (Signal Reconnector): Cloud issued 'No Reconnect' Disconnect Message.");
                return;
            }

            // An interrupted initial sleep is ignored; the loop condition then checks the halt
            // flag.
            if (reconnectionDelay > 0) {
                log(LogService.LOG_DEBUG, "Reconnect thread DELAYING: " + reconnectionDelay);
                try {
                    Thread.sleep(reconnectionDelay);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }


            // A successful tryConnect sets connected to true, which ends the loop.
            while (!isConnected() && !halt && isEnabled()) {
                try {
                    // Any previous communicator thread is stopped and joined with no timeout; an
                    // interrupt during that join ends the retry thread only if it was halted.
                    if (sct != null) {
                        sct.halt(false);
                        try {
                            if (sct != null) {
                                sct.join();
                            }
                        } catch (InterruptedException e) {
                            if (halt) {
                                log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " -> exiting early.");
                                return;
                            }
                        } finally {
                            // Cleared either way, so the next attempt never reuses an old
                            // communicator thread.
                            sct = null;
                        }
                    }

                    // The license key is read live for each attempt.
                    tryConnect(context, uri, fruid, license.getLicenseKey());

                } catch (Exception e) {
                    setLastException(e);
                    setIsConnected(false, "Connection retry thread - failed to connect", e);
                    if (e instanceof ConnectionEndpointException) {
                        if (((ConnectionEndpointException) e).getDisconnectMessage() != null) {
                            DisconnectMessage dm = ((ConnectionEndpointException) e).getDisconnectMessage();

                            log(LogService.LOG_DEBUG, "  ** Disconnect Message:  " + dm.toString());

                            // Permanent ends the thread without another attempt. Immediate sets
                            // the interval to 0, which stays 0 because 0 * 1.2 is 0. Deferred sets
                            // it to 60000, and any other value is taken as ms.
                            if (dm.getDelay() == DisconnectMessage.DELAY_PERMANENT)
                            {
                                return;
                            } else if (dm.getDelay() == DisconnectMessage.DELAY_IMMEDIATE)
                            {
                                this.retryInterval = 0;
                            } else if (dm.getDelay() == DisconnectMessage.DELAY_DEFERRED)
                            {
                                this.retryInterval = 60 * 1000;
                            } else {
                                this.retryInterval = dm.getDelay();
                            }
                        }
                    }

                    log(LogService.LOG_WARNING, "Connection Retry Thread " + us.getId() + ": Connection to " + endpoint + " failed, retrying in " + ((int) retryInterval) + "ms.");
                    try {
                        log(LogService.LOG_DEBUG, "Sleeping for " + ((int) retryInterval) + "ms.");
                        // Sleeps in 200 ms steps and checks the halt flag each time, so a halt
                        // takes effect within about one step; an interrupt ends the thread.
                        long finishTime = System.currentTimeMillis() + (int) retryInterval;
                        while (System.currentTimeMillis() < finishTime && !halt) {
                            Thread.sleep(200);
                        }
                    } catch (InterruptedException e1) {
                        // shutdown
                        return;
                    }

                    retryInterval = Math.min(retryInterval * retryMultiplier, retryIntervalMax);
                }
            }

            log(LogService.LOG_DEBUG, "Connection Retry Thread " + us.getId() + " -> exiting late.");
        }

        /**
         * Builds a new client under the startup lock, authenticates, starts a communicator thread
         * on that client, and only then marks the channel connected. An exception at any step
         * leaves connected false for the retry loop.
         */
        public void tryConnect(final ComponentContext context, final URI uri, String fruid, String licenseKey) throws ConnectionEndpointException {
            if (Boolean.getBoolean("fr.test.gcsretry.7461")) {
                throw new NullPointerException("*** SYNTHETIC TEST EXCEPTION FR-7461 ***");
            }

            try {
                clientStartupLock.lock();
                log(LogService.LOG_DEBUG, "Creating Signal's web socket client");

                client = new SignalWebSocketClient(context.getBundleContext(), uri, pipeline, bus, proxyConfiguration, SignalCommunicatorThread.getPingInterval());
            } finally {
                clientStartupLock.unlock();
            }

            authenticate(client, fruid, licenseKey);

            sct = new SignalCommunicatorThread(context.getBundleContext(), client, pipeline, 0, bus, immediateTracker, config);
            log(LogService.LOG_DEBUG, "Starting the Signal Communicator Thread");
            sct.start();

            String logString = String.format("URI: " + uri + ", FRUID: " + fruid);
            setIsConnected(true, logString, null);
            connectionStateChange = new Date();
        }
    }

    private Map<String, String> configParams = new HashMap<String, String>();

    private void proxyConfigInitialize() {
        configParams.clear();
        for (String key : ProxyEvent.keys) {
            configParams.put(key, config.getStringValue(key));
        }
    }

    private void log(int level, String message) {
        log(level, message, null);
    }

    /**
     * The field is copied into a local first, so an unbind between the check and the call cannot
     * cause a null dereference; messages are dropped while no log service is bound.
     */
    private void log(int level, String message, Throwable t) {
        LogService l = this.log;
        if (l != null) {
            if (t != null) {
                l.log(level, message, t);
            } else {
                l.log(level, message);
            }
        }
    }

    /**
     * Identifies this component as the source of its notifications, with a fixed id and name.
     */
    private static class NotificationSource implements INotificationSource {
        // UUID generated for this component.
        public static String SOURCE_ID = "9fe5f1d7-8f4d-4400-8a34-4162b88396f1";

        public static final String NAME = "FusionReactor - Local Cloud Connector";

        public NotificationSource() {
        }

        public String getID() {
            return SOURCE_ID;
        }

        public String getName() {
            return NAME;
        }
    }

    /**
     * A deactivated or non-active license that replaces a cloud license shuts the channel down. A
     * new cloud license restarts it with the fruid reread from configuration. Any other change
     * does nothing. The system property "fr.pax.test" makes the method ignore every change.
     */
    public void licenseChanged(License oldLicense, License newLicense) {
        if (Boolean.getBoolean("fr.pax.test")) {
            System.out.println("[SignalComponent:handlEvent] * licenseChanged IGNORED *");
            return;
        }

        if (newLicense.getState() == LicenseState.DEACTIVATED && oldLicense.isCloud() == true) {
            log(LogService.LOG_INFO, "GCS ODL Event Processor: Shutting down on ODL Deactivate event; FRUID " + fruid.substring(0, 10) + "...");
            doShutdown(true);
        } else if (newLicense.getState() != LicenseState.ACTIVE && oldLicense.isCloud() == true) {
            log(LogService.LOG_INFO, "GCS ODL Event Processor:  License has expired - shutting down Signal.");
            doShutdown(true);
        } else if (newLicense.isCloud()) {
            String newKey = newLicense.getLicenseKey();
            // Same key while enabled and connected is a no-op; same key while disconnected still
            // forces a restart.
            if (newKey.equals(licenseKey) && this.isEnabled() && this.isConnected()) {
                return;
            }
            licenseKey = newKey;
            log(LogService.LOG_INFO, "GCS ODL Event Processor: Shutting down on ODL Activate or Enabled event; FRUID " + (fruid == null ? "(none)" : fruid.substring(0, 10)) + "...");

            // The old client's disconnect event is suppressed, so closing it does not also start
            // the socket-drop reconnect path.
            if (client != null) {
                client.setInhibitDisconnectEvent(true);
            }
            doShutdown(true);

            log(LogService.LOG_DEBUG, "GCS ODL Event Processor:  starting up with new license key.");

            this.fruid = ApiUtils.getConfigItem(config, "fruid", SYSCONFIG_GCS_FRUID_KEY, null);
            log(LogService.LOG_INFO, "GCS ODL Event Processor: Starting up on ODL Activate or Enabled event; FRUID " + fruid.substring(0, 10) + "...");
            start(enabled, endpoint);
        }
    }

    /**
     * Bind methods simply replace the field with the newly bound service.
     */
    protected void bindLog(final LogService log) {
        this.log = log;
    }

    /**
     * Each unbind clears its field only if it still holds the departing service, so a replacement
     * bound first is not lost.
     */
    protected void unbindLog(final LogService service) {
        if (this.log == service) {
            this.log = null;
        }
    }

    protected void bindConfig(final IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(final IConfiguration configuration) {
        if (this.config == configuration) {
            this.config = null;
        }
    }

    protected void bindBus(final EventAdmin bus) {
        this.bus = bus;
    }

    protected void unbindBus(final EventAdmin admin) {
        if (this.bus == admin) {
            this.bus = null;
        }
    }

    protected void bindNotificationService(final INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    protected void unbindNotificationService(final INotificationService service) {
        if (this.notificationService == service) {
            this.notificationService = null;
        }
    }

    protected void bindConfigAdmin(final ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    protected void unbindConfigAdmin(final ConfigurationAdmin admin) {
        if (this.configAdmin == admin) {
            this.configAdmin = null;
        }
    }

    protected void bindTransit(final ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(final ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    protected void bindProxyConfiguration(final IFRProxyConfiguration proxyConfiguration) {
        this.proxyConfiguration = proxyConfiguration;
    }

    protected void unbindProxyConfiguration(final IFRProxyConfiguration configuration) {
        if (this.proxyConfiguration == configuration) {
            this.proxyConfiguration = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindLicense(final ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(final ILicense license) {
        if (this.license == license) {
            this.license = null;
        }
    }

    /**
     * Once unbound, the field is null and setIsConnected would have no logger to report to.
     */
    protected void bindCloudStateLogger(final ICloudStateLogger cloudStateLogger) {
        this.cloudStateLogger = cloudStateLogger;
    }

    protected void unbindCloudStateLogger(final ICloudStateLogger logger) {
        if (this.cloudStateLogger == logger) {
            this.cloudStateLogger = null;
        }
    }
}
