package com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.Sigar;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Configuration is ignored, so activation depends only on the mandatory Metro service reference.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class NetworkSampler implements ISampler {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    private IMetro metro;

    private Sigar sigar = new Sigar();

    /**
     * Keyed by interface name, holding the byte counters from the previous sample.
     */
    private Map<String, Long> lastTxMap = new HashMap<>();
    private Map<String, Long> lastRxMap = new HashMap<>();
    private ServiceRegistration serviceRegistry;

    /**
     * Receives notification that this service is being started.<p>
     * <p>
     * The CompentContext may be used by the implementation to access component and framework services.
     *
     * @param context The CompentContext for this component
     */
    @Activate
    protected void activate(ComponentContext context) {
        // register this as a service in it own right
        serviceRegistry = context.getBundleContext().registerService(ISampler.class.getName(), this, null);

        // get the metro
        metro = metroService.service();

        // we are going to allow for an aggregate of the total network usage for tx and rx
        // here we construct the series
        Series series;

        // The aggregate TX and RX series are built once here, while per-interface series are
        // created lazily in checkSeries as interfaces appear.
        series = new NumericSeries("/com/valbevan/fusionreactor/network/trans/total", "Total Net TX", "Total - TX", "The total TX usage", "KB/s");
        series.enableNumericAggregators();

        series = new NumericSeries("/com/valbevan/fusionreactor/network/received/total", "Total Net RX", "Total - RX", "The total RX usage", "KB/s");
        series.enableNumericAggregators();
    }

    /**
     * Receives notification that this service is being stopped.<p>
     * <p>
     * The CompentContext may be used by the implementation to access component and framework services.
     *
     * @param context The CompentContext for this component
     */
    @Deactivate
    protected void deactivate(ComponentContext context) {
        unregisterService();
    }

    /**
     * Unregister from the OSGi service registry. This should be done as soon as possible to notify other services
     * that we are going away.
     */
    public void unregisterService() {
        // Unregistering twice throws IllegalStateException, which is swallowed so a repeated call
        // is harmless.
        if (serviceRegistry != null) {
            try {
                serviceRegistry.unregister();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * This is the main method for the sampler. It is called to collect the required metrics and push them to the Metro.
     *
     * @param store  {@link IMetricStore} to push the metrics to
     * @param logger {@link ILogger} to log messages
     * @throws Throwable if there is any issue processing in sample
     */
    public void sample(IMetricStore store, ILogger logger) throws Throwable {
        // totals for the aggregate series
        long txTotal = 0;
        long rxTotal = 0;

        // loop each Network Interface
        for (String name : sigar.getNetInterfaceList()) {
            // first let make sure we have a series created
            NetInterfaceConfig config = sigar.getNetInterfaceConfig(name);

            // skip local loopback and interfaces without an address
            if (config.getType().equals("Local Loopback") || config.getAddress().equals("0.0.0.0")) {
                // Skipped interfaces get no series and add nothing to the totals.
                continue;
            }
            // Series must exist in the Metro before values are posted for this interface.
            checkSeries(config);

            NetInterfaceStat stat = sigar.getNetInterfaceStat(name);

            // A missing entry means the interface has not been sampled before, so the current
            // counter is used as the baseline.
            Long lastTx = lastTxMap.get(name);
            if (lastTx == null) {
                lastTx = stat.getTxBytes();
            }
            Long lastRx = lastRxMap.get(name);
            if (lastRx == null) {
                lastRx = stat.getRxBytes();
            }

            // The raw counters are read once so the posted totals and the deltas use the same
            // values.
            long stx = stat.getTxBytes();
            long srx = stat.getRxBytes();

            // we are also going to collect each from the raw values from sigar
            store.post("/com/valbevan/fusionreactor/network/trans/" + name + "/total", stx);
            store.post("/com/valbevan/fusionreactor/network/received/" + name + "/total", srx);

            // The KB figure is the byte delta since the previous sample divided by 1024, e.g.
            // 10240 more bytes sent gives 10. On the first sample for an interface the last value
            // was seeded from the current one, so the delta is 0.
            long tx = (stx - lastTx) / 1024;
            long rx = (srx - lastRx) / 1024;


            // A negative delta means the counter went backwards since the previous sample; 0 is
            // posted for the interface and nothing is added to the aggregate total.
            if (tx >= 0) {
                txTotal += tx;
                store.post("/com/valbevan/fusionreactor/network/trans/" + name, tx);
            } else {
                store.post("/com/valbevan/fusionreactor/network/trans/" + name, 0);
            }
            if (rx >= 0) {
                rxTotal += rx;
                store.post("/com/valbevan/fusionreactor/network/received/" + name, rx);
            } else {
                store.post("/com/valbevan/fusionreactor/network/received/" + name, 0);
            }
            // The last values are stored only after posting, so the next sample measures against
            // this sample's counters; skipped interfaces never get an entry.
            lastRxMap.put(name, srx);
            lastTxMap.put(name, stx);
        }
        // TX KB/s
        store.post("/com/valbevan/fusionreactor/network/trans/total", txTotal);

        // RX KB/s
        store.post("/com/valbevan/fusionreactor/network/received/total", rxTotal);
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
        // This sampler is ready on every tick; the KB figure is per tick, not divided by elapsed
        // time.
        return true;
    }

    /**
     * This method check that a series is created for this interface.
     *
     * @param config The interface.
     */
    private void checkSeries(NetInterfaceConfig config) {
        // set up the names.
        String name = config.getName();
        String desc = config.getDescription();
        String type = config.getType();

        // check that the series does not yet exist
        Series series = metro.getSeries("/com/valbevan/fusionreactor/network/trans/" + name);

        // Only the TX series is looked up; when it exists the RX and total series are assumed to
        // exist as well, so all four are created together or not at all.
        if (series == null) {
            // create a new series
            NumericSeries txSeries = new NumericSeries(
                    "/com/valbevan/fusionreactor/network/trans/" + name,
                    desc + " TX (" + type + ")",
                    name + " - TX",
                    "The Tx usage",
                    "KB/s"
            );
            // and we do want numeric aggregators enabled for this series
            txSeries.enableNumericAggregators();

            // create a new series
            NumericSeries rxSeries = new NumericSeries(
                    "/com/valbevan/fusionreactor/network/received/" + name,
                    desc + " RX (" + type + ")",
                    name + " - RX",
                    "The Rx usage",
                    "KB/s"
            );
            // and we do want numeric aggregators enabled for this series
            rxSeries.enableNumericAggregators();

            // Create a series to show total bytes of transmitted.
            NumericSeries totalTxSeries = new NumericSeries("/com/valbevan/fusionreactor/network/trans/" + name + "/total",
                    desc + " Total TX Bytes (" + type + ")",
                    name + " - Total TX bytes",
                    "The total amount of bytes transmitted.",
                    "bytes");
            totalTxSeries.enableNumericAggregators();

            // Create a series to show total bytes received.
            NumericSeries totalRxSeries = new NumericSeries("/com/valbevan/fusionreactor/network/received/" + name + "/total",
                    desc + " Total RX Bytes (" + type + ")",
                    name + " - Total RX bytes",
                    "The total amount of bytes received.",
                    "bytes");
            totalRxSeries.enableNumericAggregators();
        }
    }

    /**
     * Bound by the component runtime; the reference is mandatory, so activation waits for it.
     */
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // Only clears the field when the service being removed is the one currently held.
        if (metroService == service) {
            metroService = null;
        }
    }
}
