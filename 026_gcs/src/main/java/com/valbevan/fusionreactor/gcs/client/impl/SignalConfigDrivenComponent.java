package com.valbevan.fusionreactor.gcs.client.impl;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConstants;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * A Cloud client component that restarts when the Cloud configuration changes. The signal
 * component handles each reconfigure event ({@link ISignalConstants#BUS_RECONFIGURE_NOW}) first and
 * then posts it again marked "ConfigDrivenComponentCanReconfigure"; on that repost this component
 * shuts down and starts up again. Events with a serial number ("SerialNumber") not above the last
 * one seen are ignored.
 */
public abstract class SignalConfigDrivenComponent implements EventHandler {

    /**
     * The property the signal component adds when it reposts a reconfigure event.
     */
    public static final String PROPERTY_CAN_RECONFIGURE = "ConfigDrivenComponentCanReconfigure";

    public static final String PROPERTY_SERIAL_NUMBER = "SerialNumber";

    private ServiceRegistration<?> configurationListener;

    private LogService configurationLog;

    private long lastSeenSerial = -1;

    /**
     * Starts the component's work, if the configuration enables it.
     */
    protected abstract void doStartup();

    /**
     * Stops the component's work.
     */
    protected abstract void doShutdown();

    /**
     * Registers this component for the reconfigure events; a registration made before is replaced.
     *
     * @param context       the bundle context to register with
     * @param configuration the instance configuration
     * @param log           where restarts are logged
     */
    protected synchronized void startConfigurationListener(BundleContext context, IConfiguration configuration, LogService log) {
        stopConfigurationListener();
        this.configurationLog = log;
        Dictionary<String, Object> properties = new Hashtable<String, Object>();
        properties.put(EventConstants.EVENT_TOPIC, ISignalConstants.BUS_RECONFIGURE_NOW);
        configurationListener = context.registerService(EventHandler.class.getName(), this, properties);
    }

    /**
     * Removes the registration for the reconfigure events, if any.
     */
    protected synchronized void stopConfigurationListener() {
        if (configurationListener != null) {
            try {
                configurationListener.unregister();
            } catch (IllegalStateException e) {
                // already gone with the bundle
            }
            configurationListener = null;
        }
    }

    @Override
    public void handleEvent(Event event) {
        if (!event.containsProperty(PROPERTY_CAN_RECONFIGURE)) {
            return;
        }
        synchronized (this) {
            Object serial = event.getProperty(PROPERTY_SERIAL_NUMBER);
            if (serial instanceof Number) {
                long serialNumber = ((Number) serial).longValue();
                if (serialNumber <= lastSeenSerial) {
                    return;
                }
                lastSeenSerial = serialNumber;
            }
            LogService log = configurationLog;
            if (log != null) {
                log.log(LogService.LOG_DEBUG, "Reconfiguring " + getClass().getSimpleName() + " (serial " + serial + ").");
            }
            try {
                doShutdown();
                doStartup();
            } catch (RuntimeException e) {
                if (log != null) {
                    log.log(LogService.LOG_WARNING, "Reconfiguration of " + getClass().getSimpleName() + " failed.", e);
                }
            }
        }
    }
}
