/*
 * Publishes system-wide CPU figures read through Sigar to a metric store. On activation it creates
 * a Sigar handle, defines four percentage series and eight cumulative-seconds series, then
 * registers itself as an ISampler service; deactivation withdraws that registration. Each sample
 * reads Sigar's CPU shares, scales and truncates them with round, and posts them alongside
 * cumulative CPU times converted from milliseconds to whole seconds. The series IDs posted in
 * sample must match the ones defined in startSeries.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;

import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * System CPU sampler. Samples information from sigar and hands it over to the agents.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CpuSampler implements ISampler {

    /**
     * Sigar instance
     */
    private Sigar sigar;

    /**
     * Used in round function for equations
     */
    private static final int PERCENTAGE_MAX = 100;

    /**
     * Serviceregistration reference
     */
    private ServiceRegistration serviceRegistry;

    /**
     * Sigar is created and the series are defined before the service is registered, so both are in
     * place by the time anything can reach this sampler through that registration.
     */
    protected void activate(ComponentContext context) {
        // Initialize sigar
        sigar = new Sigar();

        startSeries();
        // Register our component to iSampler
        serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
    }

    /**
     * Deactivation only withdraws the service registration, through the same public method that
     * can also be called directly.
     */
    protected void deactivate(ComponentContext context) {
        unregisterService();
    }

    /**
     * Unregister this sampler from the iSampler
     */
    public void unregisterService() {
        // The null check covers an activation that never reached registration; OSGi throws
        // IllegalStateException for a registration that is already unregistered, so calling this
        // more than once is harmless.
        if (serviceRegistry != null) {
            try {
                serviceRegistry.unregister();
            } catch (IllegalStateException e) {
                // Meh... just swallow
            }
        }
    }

    /**
     * Start new series for cpu
     */
    private void startSeries() {

        // Each series is built and configured, then the local reference is replaced by the next
        // one; the four percentage series get a fixed 0–100 scale with dynamic scaling off,
        // matching the values round produces.
        NumericSeries series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/user", "System - CPU - User", "User", "The Amount of the System CPU being used by User.", "%");
        series.enableNumericAggregators();
        series.setScaleMaximum(100);
        series.setScaleDynamic(false);
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/system", "System - CPU - System", "System", "The Amount of the System CPU being used by System.", "%");
        series.enableNumericAggregators();
        series.setScaleMaximum(100);
        series.setScaleDynamic(false);
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/nice", "System - CPU - Nice", "Nice", "The Amount of the System CPU being used by Nice.", "%");
        series.enableNumericAggregators();
        series.setScaleMaximum(100);
        series.setScaleDynamic(false);
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/wait", "System - CPU - Wait", "Wait", "The Amount of the System CPU being used by Wait.", "%");
        series.enableNumericAggregators();
        series.setScaleMaximum(100);
        series.setScaleDynamic(false);

        // Cumulative-time series get aggregators only and no scale bounds, since their totals keep
        // growing. Idle, IRQ, SoftIRQ and steal exist only here, with no percentage counterpart.
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/user/seconds/total", "System - CPU - User - Seconds - Total", "User - Seconds - Total", "The total amount of seconds the System CPU has spent being used by User.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/system/seconds/total", "System - CPU - System - Seconds - Total", "System - Seconds - Total", "The total amount of seconds the System CPU has spent being used by System.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/nice/seconds/total", "System - CPU - Nice - Seconds - Total", "Nice - Seconds - Total", "The total amount of seconds the System CPU has spent being used by Nice.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/wait/seconds/total", "System - CPU - Wait - Seconds - Total", "Wait - Seconds - Total", "The total amount of seconds the System CPU has spent being used by Wait.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/idle/seconds/total", "System - CPU - Idle - Seconds - Total", "Idle - Seconds - Total", "The total amount of seconds the System CPU has spent being used by Idle.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/irq/seconds/total", "System - CPU - IRQ - Seconds - Total", "IRQ - Seconds - Total", "The total amount of seconds the System CPU has spent being used by IRQ.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/softirq/seconds/total", "System - CPU - SoftIRQ - Seconds - Total", "SoftIRQ - Seconds - Total", "The total amount of seconds the System CPU has spent being used by SoftIRQ.", "seconds");
        series.enableNumericAggregators();
        series = new NumericSeries("/com/valbevan/fusionreactor/apm/cpu/steal/seconds/total", "System - CPU - Steal - Seconds - Total", "Steal - Seconds - Total", "The total amount of seconds the System CPU has spent being used by Steal.", "seconds");
        series.enableNumericAggregators();
    }

    /**
     * The availability check comes before any Sigar call, so the sampler posts nothing when the
     * library cannot be used.
     */
    @Override
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        // No point in sampling if sigar isn't available.
        if (!SigarServiceManager.sigarAvailable()) {
            return;
        }
        // A SigarException from either Sigar call ends the sample quietly; if getCpu fails, the
        // four percentage values have already been posted.
        try {
            // Fetch values from Sigar
            CpuPerc use = sigar.getCpuPerc();
            // CpuPerc gives each share as a fraction, which round turns into a percentage with two
            // truncated decimals.
            double user = use.getUser();
            double sys = use.getSys();
            double nice = use.getNice();
            double wait = use.getWait();

            store.post("/com/valbevan/fusionreactor/apm/cpu/user", round(user));
            store.post("/com/valbevan/fusionreactor/apm/cpu/system", round(sys));
            store.post("/com/valbevan/fusionreactor/apm/cpu/nice", round(nice));
            store.post("/com/valbevan/fusionreactor/apm/cpu/wait", round(wait));

            // Seconds
            Cpu useSeconds = sigar.getCpu();
            // Sigar's Cpu totals are cumulative milliseconds; the TimeUnit conversion drops the
            // remainder, so 12,345,678 ms posts as 12,345 seconds.
            store.post("/com/valbevan/fusionreactor/apm/cpu/user/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getUser()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/system/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getSys()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/nice/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getNice()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/wait/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getWait()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/idle/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getIdle()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/irq/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getIrq()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/softirq/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getSoftIrq()));
            store.post("/com/valbevan/fusionreactor/apm/cpu/steal/seconds/total", TimeUnit.MILLISECONDS.toSeconds(useSeconds.getStolen()));
        } catch (SigarException e) {
            // ignore stuffs.
        }
    }

    /**
     * Round the number keeping the output to 2 decimal places
     *
     * @param total to round
     * @return the rounded double
     */
    private Double round(double total) {
        // Scales the fraction to a percentage, e.g. 0.123456 becomes 12.3456.
        double per = total * PERCENTAGE_MAX;
        // Multiplying by 100 again and casting to int truncates toward zero, so 12.3456 becomes
        // 1234; values are cut, not rounded, and 12.3499 also gives 1234.
        int perc = (int) (per * PERCENTAGE_MAX);
        // Dividing by 100 restores two decimals, giving 12.34; the result is boxed into a Double
        // for posting.
        per = ((double) perc) / PERCENTAGE_MAX;
        return per;
    }

    /**
     * Returning true unconditionally makes this sampler ready on every check, ignoring the
     * timestamp.
     */
    @Override
    public boolean isTime(long now) {
        return true;
    }
}
