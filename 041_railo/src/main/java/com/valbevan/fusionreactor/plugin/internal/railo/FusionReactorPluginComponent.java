/*
 * Exposes one component as both the plugin service and the plugin itself, and keeps a single
 * on/off flag for CFML line-performance tracking in a ConfigurationAdmin configuration. The flag
 * is pushed to the RailoLinePerformanceManager singleton. activate loads or seeds the
 * configuration and caches its properties, which init, configure and the form builder then read.
 * init applies the flag, the form shows it, and configure saves and applies a submitted value.
 * When the system property is set it takes precedence in init and the form, and the form's
 * selector is locked. deactivate always switches tracking off.
 */
package com.valbevan.fusionreactor.plugin.internal.railo;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.railo.RailoLinePerformanceManager;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.BooleanSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IPluginService.class)
public class FusionReactorPluginComponent implements IPluginService, IPlugin {

	// When set, this system property overrides the stored configuration and locks the UI selector
	private static final String SYS_PROP_RAW = System.getProperty("fr.lineperformance.enabled", null);
	/**
	 * Null when the property is absent; Boolean.valueOf yields true only for "true" in any case,
	 * so any other set value, such as "yes", becomes false yet still counts as an override.
	 */
	private static final Boolean SYS_PROP    = SYS_PROP_RAW == null ? null : Boolean.valueOf(SYS_PROP_RAW);

	/**
	 * Form field key, separate from the stored ACTIVE_KEY; configure maps the submitted field onto
	 * the stored key.
	 */
	public static final String KEY_RAILO_LINE_PERFORMANCE_TRACKING = "railo.performance.linetracking";

	private static final String ACTIVE_KEY = "active";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private LogService logService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ConfigurationAdmin confAdmin;

	private Configuration configuration;

	private Dictionary<String, Object> properties;

	protected void activate(ComponentContext componentContext) throws Throwable {
		// A configuration that has never been updated returns null properties, which the next
		// check relies on.
		configuration = confAdmin.getConfiguration("com/valbevan/fusionreactor/plugin/railo/RailoFusionReactorPlugin", null);

		logService.log(LogService.LOG_INFO, "Starting Railo plugin.");

		// Seeding the defaults here means the properties read below are normally non-null; if the
		// update fails they stay null.
		if (configuration.getProperties() == null) {
			setupDefaults();
		}

		// This cached dictionary is later changed in place by configure and saved back.
		properties = configuration.getProperties();
	}

	private void setupDefaults() {
		Hashtable<String, String> defaults = new Hashtable<>();
		// Stored as a string because isActive casts the stored value to String.
		defaults.put(ACTIVE_KEY, "false");

		try {
			configuration.update(defaults);
		} catch (IOException e) {
			logService.log(LogService.LOG_INFO, "Unable to setup the plugin defaults.");

		}
	}

	protected void deactivate(ComponentContext componentContext) throws Exception {
		// The system bundle (id 0) is stopping when the whole framework shuts down
		Bundle bundle = componentContext.getBundleContext().getBundle(0);
		// Only the system bundle in STOPPING state marks a whole-framework shutdown, as opposed to
		// this bundle alone stopping.
		boolean shuttingDown = bundle.getState() == Bundle.STOPPING;

		RailoLinePerformanceManager.getInstance().isShuttingDown(shuttingDown);
		RailoLinePerformanceManager.getInstance().setActive(false);

		logService.log(LogService.LOG_INFO, "Deactivated Railo plugin.");
	}

	public IPlugin getPlugin() {
		return this;
	}

	public void init(IPluginPlatform platform) {
		Dictionary realConfig = configuration.getProperties();
		Object active = realConfig.get(ACTIVE_KEY);
		Boolean aBoolean = Boolean.valueOf (String.valueOf(active));
		// A set system property takes precedence over the stored flag.
		if (SYS_PROP != null) {
			RailoLinePerformanceManager.getInstance().setActive(SYS_PROP);
		} else {
			RailoLinePerformanceManager.getInstance().setActive(isActive(realConfig));
		}

	}

	private boolean isActive(Dictionary activeConfiguration) {
		if (SYS_PROP != null) return SYS_PROP;
		// parseBoolean returns false for null, so a missing key means tracking is off.
		return Boolean.parseBoolean ((String)activeConfiguration.get(ACTIVE_KEY));
	}

	public boolean isConfigurable() {
		return true;
	}

	public List getUxPluginConfigurationElements() {
		List<UxPluginConfigurationElement> configElements = new ArrayList<UxPluginConfigurationElement>();
		configElements.add(new ConfigurationSectionHeaderElement("Railo Plugin Configuration", "This section controls the configuration of the FusionReactor Railo Plugin."));

		Dictionary<String, Object> properties = getProperties();

		String configuredValue;
		// The form shows the overriding value, e.g. a property of "TRUE" displays as "true".
		if (SYS_PROP != null) {
			if (SYS_PROP) {
				configuredValue = "true";
			} else {
				configuredValue = "false";
			}
		} else {
			configuredValue = (String) properties.get(ACTIVE_KEY);
		}

		BooleanSelector booleanSelector = new BooleanSelector(KEY_RAILO_LINE_PERFORMANCE_TRACKING, "Track CFML Line Execution Times", "Enabled",
			"Disabled", configuredValue, "When enabled, the Lucee Plugin will track performance metrics for every line of CFML code");
		// Locking the selector keeps users from editing a value that the system property decides.
		if (SYS_PROP != null) {
			booleanSelector.setDisabled(true);
		} else {
			booleanSelector.setDisabled(false);
		}
		configElements.add(new UxIFieldElement(booleanSelector));

		configElements.add(new HTMLConfigurationElement("This plugin allows you to profile the execution of Railo CFML at line level." +
			" Please note that the performance of the Railo server may be <b>HEAVILY</b> impacted while tracking line performance.<br>" +
			"<br>Enabling and disabling of the plugin will cause the Railo Server to reinitialize, clearing the class cache in the process."));
		return configElements;

	}

	public List configure(Map configuredElements) {
		Object o = configuredElements.get(KEY_RAILO_LINE_PERFORMANCE_TRACKING);
		// A missing field becomes the string "null", which maps to false, so tracking turns off;
		// "true" maps to true.
		Boolean active = Boolean.valueOf(String.valueOf(o));
		// Stored as a string so that isActive's String cast holds.
		properties.put(ACTIVE_KEY, String.valueOf(active));
		try {
			// A failed save is only logged; the manager below still receives the new value, so the
			// running state can differ from what is stored.
			configuration.update(properties);
		} catch (IOException e) {
			logService.log(LogService.LOG_INFO, "Unable to configure new value.");
		}
		RailoLinePerformanceManager.getInstance().setActive(active);
		// An empty list is returned for every submission.
		return new ArrayList();
	}

	private Dictionary<String, Object> getProperties() {
		return properties;
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService service) {
		// Clearing only when the same instance is unbound keeps a replacement that was bound
		// earlier from being wiped.
		if (this.logService == service) {
			this.logService = null;
		}
	}

	protected void bindConfAdmin(ConfigurationAdmin confAdmin) {
		this.confAdmin = confAdmin;
	}

	protected void unbindConfAdmin(ConfigurationAdmin admin) {
		if (this.confAdmin == admin) {
			this.confAdmin = null;
		}
	}

}
