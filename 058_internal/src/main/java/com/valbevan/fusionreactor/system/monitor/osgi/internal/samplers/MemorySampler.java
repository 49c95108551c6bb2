/*
 * Publishes system memory use from Sigar as megabyte and byte series. activate creates a Sigar
 * handle, defines four series with the megabyte ones scaled to the machine's total memory, and
 * registers the component as an ISampler. Each sample posts actual used memory and, as cached
 * memory, the difference between used and actual used.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Memory sampler. Samples information from sigar and hands it over to the agents.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MemorySampler implements ISampler {

    /**
     * Sigar instance for OS access.
     */
    private Sigar sigar;

    /**
     * Reference to the iSampler service registration.
     */
    private ServiceRegistration serviceRegistry;

    protected void activate(ComponentContext context) {
        // Initialize sigar
        sigar = new Sigar();

        startSeries();
        serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
    }

    protected void deactivate(ComponentContext context) {
        unregisterService();
    }

    /**
     * Unregister this sampler from the iSampler
     */
    public void unregisterService() {
        if (serviceRegistry != null) {
            try {
                serviceRegistry.unregister();
            } catch (IllegalStateException e) {
                // Meh... just swallow
            }
        }
    }

    /**
     * Start new series for memory
     */
    private void startSeries() {
        // -1 stays the scale maximum when Sigar is unavailable or fails; otherwise total bytes are
        // divided down to whole megabytes, e.g. 17,179,869,184 bytes gives 16,384 MB.
        long max = -1L;
        if (SigarServiceManager.sigarAvailable()) {
            try {
                max = sigar.getMem().getTotal() / (1024 * 1024);
            } catch (SigarException e) {
                max = -1L;
            }
        }

        NumericSeries actualUsed = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/system/actual/used", "System - Memory Used", "Used Memory", "The amount of system Memory used", "MB");
        actualUsed.setScaleMaximum(max);
        actualUsed.setScaleDynamic(false);
        actualUsed.setScaleMinimum(0);

        actualUsed.enableNumericAggregators();

        NumericSeries cacheUSed = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/system/cached", "System - Memory Cached", "Cached Memory", "The amount of memory cached by the system.", "MB");
        cacheUSed.setScaleMaximum(max);
        cacheUSed.setScaleDynamic(false);
        cacheUSed.setScaleMinimum(0);

        cacheUSed.enableNumericAggregators();

        // The byte series carry no scale bounds, only aggregators.
        NumericSeries actualUsedBytes = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/system/actual/usedbytes", "System - Memory Used - Bytes", "Used Memory - Bytes", "The amount of system memory used in bytes.", "bytes");
        actualUsedBytes.enableNumericAggregators();

        NumericSeries cachedBytes = new NumericSeries("/com/valbevan/fusionreactor/apm/memory/system/cachedbytes", "System - Memory Cached - Bytes", "Cached Memory - Bytes", "The amount of memory cached by the system in bytes.", "bytes");
        cachedBytes.enableNumericAggregators();
    }

    @Override
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        // There is no Sigar availability check here; a SigarException propagates out of sample to
        // its caller.
        long used, actualUsed;
        used = sigar.getMem().getUsed();
        // Two separate getMem calls take two snapshots, so used and actualUsed may come from
        // slightly different moments.
        actualUsed = sigar.getMem().getActualUsed();

        store.post("/com/valbevan/fusionreactor/apm/memory/system/actual/usedbytes", actualUsed);
        // Cached memory is derived as used minus actual used.
        store.post("/com/valbevan/fusionreactor/apm/memory/system/cachedbytes", used - actualUsed);

        // Integer division truncates to whole megabytes, so 3,221,225,472 bytes posts as 3,072 MB.
        store.post("/com/valbevan/fusionreactor/apm/memory/system/actual/used", actualUsed / (1024 * 1024));
        store.post("/com/valbevan/fusionreactor/apm/memory/system/cached", (used - actualUsed) / (1024 * 1024));
    }

    /**
     * Always true, so this sampler runs on every check.
     */
    @Override
    public boolean isTime(long now) {
        return true;
    }
}
