/*
 * An OSGi component that, once all eight mandatory services are bound, registers a set of
 * Prometheus collectors and removes them again on deactivation. Activation publishes a
 * "Prometheus" log service in a static field so that other code, such as CollectorUtils when
 * parsing customer labels, can log. It then builds each collector from its bound service and
 * registers it in a fixed order. Deactivation clears both the default registry and the separate
 * static registry. The bind/unbind pairs keep the injected fields current as services come and go.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.LicenseInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.BuildInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.ColdFusionHitCountCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.HitCountCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.ServerInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.UpCollector;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;

import io.prometheus.client.CollectorRegistry;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Immediate means the component activates as soon as its references are satisfied, and IGNORE
 * means it never reads Configuration Admin properties.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class PrometheusCollectorComponent {
    /**
     * Each MANDATORY_UNARY reference needs exactly one service, so activation waits until all
     * eight are bound.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IMetroService metroService;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IVersion version;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ILicense licensing;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IServerLookup serverLookup;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IMachineInfo machine;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IColdFusionServerStats coldFusionStats;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IHitCountService hitCountService;

    /**
     * Static and null until the first activation, so readers outside this class must allow for
     * null before then.
     */
    public static LogService collectorLogService;

    /**
     * Collector registry kept separately from the default registry; cleared on deactivation.
     */
    public static final CollectorRegistry singleCollectorRegistry = new CollectorRegistry( true );

    @Activate
    protected void activate( ComponentContext context ) {
        // The log is assigned before anything else so that the error branch below, and
        // CollectorUtils, have a logger to use.
        collectorLogService = LogTools.getLog( context.getBundleContext(), "Prometheus" );
        collectorLogService.log( LogService.LOG_INFO, "Registering collectors." );
        try {
            ServerInfoCollector datapackServerInfo = new ServerInfoCollector( serverLookup );
            // Collector.register() with no argument adds the collector to
            // CollectorRegistry.defaultRegistry, which deactivate clears.
            datapackServerInfo.register();

            BuildInfoCollector buildInfoCollector = new BuildInfoCollector( version );
            buildInfoCollector.register();

            // The ColdFusion hit-count collector is added only when the discovered server type's
            // name is exactly "COLDFUSION"; the general hit-count collector below is registered in
            // every case.
            if ( serverLookup.getServer().getServer().name().equals( "COLDFUSION" ) ) {
                ColdFusionHitCountCollector coldFusionHitCountCollector = new ColdFusionHitCountCollector( coldFusionStats );
                coldFusionHitCountCollector.register();
            }
            HitCountCollector hitCountCollector = new HitCountCollector( hitCountService );
            hitCountCollector.register();

            UpCollector upCollector = new UpCollector( configuration );
            upCollector.register();

            LicenseInfoCollector licenseInfoCollector = new LicenseInfoCollector( licensing );
            licenseInfoCollector.register();
        } catch ( Throwable t ) {
            // Any failure stops the remaining registrations, but collectors registered before it
            // stay in the registry until deactivation. For example, an exception at the
            // server-type check leaves only the server-info and build-info collectors registered.
            collectorLogService.log( LogService.LOG_ERROR, "Error registering collectors.", t );
        }
    }

    /**
     * Found by the Declarative Services default method name "deactivate", since there is no
     * annotation.
     */
    protected void deactivate( ComponentContext context ) {
        // The null check covers deactivation without a prior successful activation, when no log
        // has been assigned.
        if ( collectorLogService != null ) {
            collectorLogService.log( LogService.LOG_INFO, "Unregistering all collectors." );
        }
        // clear() removes every collector in the process-wide default registry, not only the ones
        // this component added.
        CollectorRegistry.defaultRegistry.clear();
        singleCollectorRegistry.clear();
    }

    protected void bindMetroService( IMetroService metroService ) {
        this.metroService = metroService;
    }

    /**
     * The field is cleared only if it still holds the instance being unbound. If a replacement was
     * bound first, it is not wiped.
     */
    protected void unbindMetroService( IMetroService service ) {
        if ( this.metroService == service ) {
            this.metroService = null;
        }
    }

    protected void bindVersion( IVersion version ) {
        this.version = version;
    }

    protected void unbindVersion( IVersion version ) {
        if ( this.version == version ) {
            this.version = null;
        }
    }

    protected void bindLicensing( ILicense licensing ) {
        this.licensing = licensing;
    }

    protected void unbindLicensing( ILicense license ) {
        if ( this.licensing == license ) {
            this.licensing = null;
        }
    }

    protected void bindServerLookup( IServerLookup serverLookup ) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup( IServerLookup lookup ) {
        if ( this.serverLookup == lookup ) {
            this.serverLookup = null;
        }
    }

    protected void bindMachine( IMachineInfo machine ) {
        this.machine = machine;
    }

    protected void unbindMachine( IMachineInfo info ) {
        if ( this.machine == info ) {
            this.machine = null;
        }
    }

    protected void bindConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration( IConfiguration configuration ) {
        if ( this.configuration == configuration ) {
            this.configuration = null;
        }
    }

    protected void bindColdFusionStats( IColdFusionServerStats coldFusionStats ) {
        this.coldFusionStats = coldFusionStats;
    }

    protected void unbindColdFusionStats( IColdFusionServerStats stats ) {
        if ( this.coldFusionStats == stats ) {
            this.coldFusionStats = null;
        }
    }

    protected void bindHitCountService( IHitCountService hitCountService ) {
        this.hitCountService = hitCountService;
    }

    protected void unbindHitCountService( IHitCountService service ) {
        if ( this.hitCountService == service ) {
            this.hitCountService = null;
        }
    }

}
