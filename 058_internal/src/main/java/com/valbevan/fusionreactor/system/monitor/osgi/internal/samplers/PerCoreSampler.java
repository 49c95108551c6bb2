package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class PerCoreSampler implements ISampler, EventHandler {
    private final Sigar sigar = new Sigar();
    private ServiceRegistration<ISampler> serviceRegistry;
    private ServiceRegistration<EventHandler> eventRegistry;
    // Ensure that the config has been initialised and can give us the settings
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISMConfig config;
    // Set the sampler to an disabled state
    private Boolean active = false;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    /**
     * Receives notification that this service is being started.<p>
     * <p>
     * The CompentContext may be used by the implementation to access component and framework services.
     *
     * @param context The CompentContext for this component
     */
    protected void activate(ComponentContext context) {
        // register this with the OSGi server
        serviceRegistry = context.getBundleContext().registerService(ISampler.class, this, null);

        Dictionary<String, String> props = new Hashtable<>();
        // Only settings change events on this topic reach handleEvent.
        props.put(EventConstants.EVENT_TOPIC, "sysmon-settingschangeevent");
        // register to get updates on config changes - used to alter active state
        eventRegistry = context.getBundleContext().registerService(EventHandler.class, this, props);

        // load the state from the config
        active = Boolean.valueOf(config.get("per_core_sampler"));

        // if the sampler is active
        if (active) {
            // start up the series
            startSeries();
        }
    }

    /**
     * Receives notification that this service is being stopped.<p>
     * <p>
     * The CompentContext may be used by the implementation to access component and framework services.
     *
     * @param context The CompentContext for this component
     */
    protected void deactivate(ComponentContext context) {
        unregisterService();
    }

    /**
     * Unregister from the OSGi service registry. This should be done as soon as possible to notify other services
     * that we are going away.
     */
    public void unregisterService() {
        // unregister
        if (serviceRegistry != null) {
            try {
                serviceRegistry.unregister();
            } catch (IllegalStateException ignored) {}
        }
        // Each registration is removed independently so a failure on one does not skip the other.
        if (eventRegistry != null) {
            try {
                eventRegistry.unregister();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Start each series needed by this sampler
     */
    private void startSeries() {
        // If sigar is unavailable
        if (!SigarServiceManager.sigarAvailable()) {
            // With no Sigar no series are created, and sample will throw if the sampler is active.
            return;
        }

        // Get a list of CPU Core's in the system
        CpuPerc[] cores;
        try {
            cores = sigar.getCpuPercList();
        } catch (SigarException e) {
            // Failing to list cores leaves the series uncreated without reporting an error.
            return;
        }

        // For each core create a NumericSeries and start to sample it
        for (int i = 0; i < cores.length; i++) {
            // The series path uses the core index, so it must match the path built in sample.
            NumericSeries series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/core/" + i, "CPU - Core - " + i, "Core " + i, "The Combined CPU Usage for this core.", "%");
            series.enableNumericAggregators();
            // Values are percentages, so the scale is fixed at 0 to 100.
            series.setScaleMaximum(100);
            series.setScaleDynamic(false);
        }
    }

    /**
     * This is the main method for the sampler. It is called to collect the required metrics and push them to the store.
     *
     * @param store  {@link IMetricStore} to push the metrics to
     * @param logger {@link ILogger} to log messages with
     */
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        // The flag comes from the per_core_sampler setting and is updated by handleEvent, so
        // sampling stops without unregistering.
        if (!active) {
            return;
        }

        // see if we can run the sampler
        if (!SigarServiceManager.sigarAvailable()) {
            // Unlike startSeries, sampling reports missing Sigar as an error rather than returning
            // quietly.
            throw new RuntimeException("Sigar is unavailable");

        }

        CpuPerc[] cores;
        try {
            cores = sigar.getCpuPercList();
        } catch (SigarException se) {
            throw new RuntimeException("Error processing SIGAR", se);
        }

        int i = 0;
        // Core indexes are assigned in list order, matching the series paths created in
        // startSeries.
        for (CpuPerc core : cores) {
            // Post the rounded value for this core
            store.post("/com/valbevan/fusionreactor/apm/cpu/core/" + i++, Formatter.round(core.getCombined() * 100.0));
        }
    }

    /**
     * This method is used when generating data on the fly. It allow the sampler to signal that it is not ready for a tick just yet.
     * <p>
     * Most samplers just return true.
     *
     * @param now The current time (passed so we generate data relative to the current collection time)
     * @return true if the sampler is ready for a tick
     */
    public boolean isTime(long now) {
        return true;
    }

    /**
     * Handle the received event
     *
     * @param event {@link Event} received
     */
    public void handleEvent(Event event) {
        // update the state
        active = Boolean.valueOf(config.get("per_core_sampler"));

        // Turning the setting off removes every per-core series from the Metro by pattern; turning
        // it on creates them again.
        if (!active) {
            // delete any existing series
            deleteSeries();
        } else {
            // start up the series
            startSeries();
        }
    }

    /**
     * For any series created during operation of this sampler - they should be deleted from the Metro server.
     */
    private void deleteSeries() {
        // The pattern matches every path under the core prefix, so all cores are removed whatever
        // their count.
        metroService.service().deleteSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/cpu/core/.*"));
    }

    /**
     * Bind the installed {@link ISMConfig}
     *
     * @param config {@link ISMConfig}
     */
    protected void bindConfig(ISMConfig config) {
        // Set the configuration to use
        this.config = config;
    }

    /**
     * Unbind the {@link ISMConfig}.
     *
     * @param config {@link ISMConfig}
     */
    protected void unbindConfig(ISMConfig config) {
        // If the config now bound is the one unbound
        if (this.config == config) {
            // Set the config to be null
            this.config = null;
        }
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        if (metroService == service) {
            metroService = null;
        }
    }
}
