/*
 * Reports the current license type, state and cloud flag as a Prometheus info metric named
 * fusionreactor_license.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors;

import com.valbevan.fusionreactor.capi.license.ILicense;

import io.prometheus.client.Collector;
import io.prometheus.client.Info;

import java.util.List;

/**
 * Reports the license type, state and whether it is a cloud license.
 */
public class LicenseInfoCollector extends Collector {

    private ILicense licensing;

    public LicenseInfoCollector( ILicense licensing ) {
        this.licensing = licensing;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        // A new Info is built on every scrape, so each collect() reflects the license as it is at
        // that moment.
        Info info = Info.build().name( "fusionreactor_license" ).help( "FusionReactor license info" ).create();

        // The state is lowercased, and String.valueOf turns a null value into "null".
        info.info(
                "type", String.valueOf( licensing.getType() ),
                "state", String.valueOf( licensing.getState() ).toLowerCase(),
                "cloud", String.valueOf( licensing.isCloud() ) );

        return info.collect();
    }
}
