/*
 * Reads system properties once, at class load, to pick which metric naming schemes and which JVM
 * metric sets are on, and exposes each choice as a public static final flag that collectors such
 * as the license gauge read. The same object is registered as an immediate OSGi component for both
 * plugin interfaces, hands itself back as the plugin, and offers no configuration.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Immediate activation starts the component as soon as its bundle resolves, and the IGNORE policy
 * means Configuration Admin settings are never applied to it.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPlugin.class, IPluginService.class})
public class MetricPlugin implements IPlugin, IPluginService {
    // wire up fusionreactor_ metric names (defaults)
    public static final boolean USE_FR_NAMES;
    // The switch below sets at least one of the two name flags in every case, and can set both.
    public static final boolean USE_OTEL_NAMES;


    public static final boolean FR_JVM_METRICS_ENABLED;
    public static final boolean OTEL_JVM_METRICS_ENABLED;
    public static final boolean PROMETHEUS_JVM_METRICS_ENABLED;

    static {
        boolean useFrNames = false;
        boolean useOtelNames = false;
        // defaults to fr names only unless the property selects otel or both
        String namesProp = System.getProperty("fr.observability.metric.names", "fr");
        // Trimming and Locale.ROOT lowercasing make " OTEL " match "otel", while any unknown or
        // empty value falls to the default of fr names only.
        switch (namesProp.toLowerCase(Locale.ROOT).trim()) {
            case "all":
            case "otel/fr":
            case "fr/otel":
                useFrNames = true;
                useOtelNames = true;
                break;
            case "otel":
                useFrNames = false;
                useOtelNames = true;
                break;
            default:
                useFrNames = true;
                useOtelNames = false;
                break;
        }
        USE_FR_NAMES = useFrNames;
        USE_OTEL_NAMES = useOtelNames;


        // Boolean.parseBoolean is true only for "true" in any case, so an unset property gives
        // true but a value like "yes" turns these metrics off.
        FR_JVM_METRICS_ENABLED =
            Boolean.parseBoolean(System.getProperty("fr.observability.metric.fr.jvm.enabled", Boolean.TRUE.toString()));

        OTEL_JVM_METRICS_ENABLED =
            Boolean.parseBoolean(System.getProperty("fr.observability.metric.otel.jvm.enabled", Boolean.TRUE.toString()));

        // Boolean.getBoolean is false when the property is unset, so this set is opt-in, unlike
        // the two above.
        PROMETHEUS_JVM_METRICS_ENABLED =
            Boolean.getBoolean("fr.observability.metric.prometheus.jvm.enabled");


    }

    @Override
    public IPlugin getPlugin() {
        // Returning this works because the same instance implements both IPlugin and
        // IPluginService.
        return this;
    }

    @Override
    public void init(IPluginPlatform platform) {

    }

    @Override
    public boolean isConfigurable() {
        // With no configurable settings, the two configuration methods below return null.
        return false;
    }

    @Override
    public List getUxPluginConfigurationElements() {
        return null;
    }

    @Override
    public List configure(Map configuredElements) {
        return null;
    }
}
