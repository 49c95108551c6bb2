package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportConstants;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The reports' settings, kept as text under the Config Admin PID
 * "com/valbevan/fusionreactor/plugin/reports/internal/ReportConfiguration".
 * <p>
 * A setting never saved reads as its default: the reports are active ("masteractive"), sent at
 * 06:00 ("sendhour", "sendmin") for days ending at 00:00 ("endhour", "endmin"), weeks end on Sunday
 * ("endofweek"), the targets are those the settings page falls back to, the custom metrics are
 * "NONE", and each report adds its own defaults ({@link IReport#configDefaults()}, e.g.
 * "daily_active"). Recipients ("&lt;report id&gt;_recipients") are a JSON list of addresses.
 * {@link #save()} stores the settings and posts the "reportconfigchangeevent" event.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IReportConfiguration.class)
@References({
		@Reference(name = "report", referenceInterface = IReport.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
				policy = ReferencePolicy.DYNAMIC, bind = "bindReport", unbind = "unbindReport"),
		@Reference(name = "eventAdmin", referenceInterface = EventAdmin.class, cardinality = ReferenceCardinality.OPTIONAL_UNARY,
				policy = ReferencePolicy.DYNAMIC, bind = "bindEventAdmin", unbind = "unbindEventAdmin")
})
public class ReportConfigurationImpl implements IReportConfiguration {

	private static final String PID = "com/valbevan/fusionreactor/plugin/reports/internal/ReportConfiguration";
	private static final String SOURCE = "ReportConfig";

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ConfigurationAdmin configurationAdmin;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportLogger logger;

	private volatile EventAdmin eventAdmin;

	private final Map<String, String> defaults = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());

	public ReportConfigurationImpl() {
		defaults.put(IReportConstants.MASTER_ACTIVE, "true");
		defaults.put(IReportConstants.SEND_HOUR_KEY, "06");
		defaults.put(IReportConstants.SEND_MIN_KEY, "00");
		defaults.put(IReportConstants.END_HOUR_KEY, "00");
		defaults.put(IReportConstants.END_MIN_KEY, "00");
		defaults.put(IReportConstants.END_OF_WEEK, "Sunday");

		defaults.put(IReportConstants.UPTIME_TARGET, "100");
		defaults.put(IReportConstants.DOWNTIME_TARGET, "0");
		defaults.put(IReportConstants.OUTAGE_TARGET, "0");
		defaults.put(IReportConstants.SESSIONS_TARGET, "1000");
		defaults.put(IReportConstants.WEB_REQUESTS_TARGET, "1000");
		defaults.put(IReportConstants.REQ_PER_SESSIONS_TARGET, "100");
		defaults.put(IReportConstants.HTTP_5XX_TARGET, "0");
		defaults.put(IReportConstants.HTTP_404_TARGET, "0");
		defaults.put(IReportConstants.AVG_WEB_TIME_TARGET, "100");
		defaults.put(IReportConstants.AVG_JDBC_TIME_TARGET, "100");
		defaults.put(IReportConstants.AVG_MEM_TARGET, "40");
		defaults.put(IReportConstants.AVG_CPU_TARGET, "40");

		String[][] custom = {
				{IReportConstants.CUSTOM_METRIC_1_ID, IReportConstants.CUSTOM_METRIC_1_NAME, IReportConstants.CUSTOM_METRIC_1_UNIT,
						IReportConstants.CUSTOM_METRIC_1_TARGET, IReportConstants.CUSTOM_METRIC_1_TARGET_VALUE},
				{IReportConstants.CUSTOM_METRIC_2_ID, IReportConstants.CUSTOM_METRIC_2_NAME, IReportConstants.CUSTOM_METRIC_2_UNIT,
						IReportConstants.CUSTOM_METRIC_2_TARGET, IReportConstants.CUSTOM_METRIC_2_TARGET_VALUE},
				{IReportConstants.CUSTOM_METRIC_3_ID, IReportConstants.CUSTOM_METRIC_3_NAME, IReportConstants.CUSTOM_METRIC_3_UNIT,
						IReportConstants.CUSTOM_METRIC_3_TARGET, IReportConstants.CUSTOM_METRIC_3_TARGET_VALUE}};
		for (String[] keys : custom) {
			defaults.put(keys[0], IReportConstants.DEFAULT_CUSTOM);
			defaults.put(keys[1], IReportConstants.DEFAULT_CUSTOM_NAME);
			defaults.put(keys[2], IReportConstants.DEFAULT_CUSTOM_UNIT);
			defaults.put(keys[3], IReportConstants.DEFAULT_CUSTOM_TARGET);
			defaults.put(keys[4], "0");
		}
	}

	@Activate
	protected void activate(ComponentContext context) {
		try {
			Dictionary<String, Object> properties = getConfiguration().getProperties();
			if (properties != null) {
				for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements(); ) {
					String key = keys.nextElement();
					Object value = properties.get(key);
					if (value != null) {
						values.put(key, String.valueOf(value));
					}
				}
			}
		} catch (IOException e) {
			logger.log(Level.INFO, SOURCE, "Unable to load the report settings, using the defaults: " + e.getMessage());
		}
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
	}

	private Configuration getConfiguration() throws IOException {
		return configurationAdmin.getConfiguration(PID, null);
	}

	/**
	 * @return true unless the reports are turned off as a whole ("masteractive")
	 */
	@Override
	public boolean isActive() {
		return Boolean.parseBoolean(getValue(IReportConstants.MASTER_ACTIVE));
	}

	/**
	 * @param key a report id
	 * @return true when the reports are on and this report is on ("&lt;id&gt;_active")
	 */
	@Override
	public boolean isActive(String key) {
		return isActive() && Boolean.parseBoolean(getValue(key + IReportConstants.ACTIVE_KEY_SUFFIX));
	}

	/**
	 * @param key a report id
	 * @return the addresses the report goes to; none when none are set
	 */
	@Override
	public String[] recipientsFor(String key) {
		String value = getValue(key + IReportConstants.RECIPIENTS_SUFFIX);
		List<String> recipients = new ArrayList<String>();
		if (value != null && !value.trim().isEmpty()) {
			Object list = SerializeJson.deSerialize(value);
			if (list instanceof List) {
				for (Object address : (List<?>) list) {
					if (address != null && !String.valueOf(address).trim().isEmpty()) {
						recipients.add(String.valueOf(address).trim());
					}
				}
			} else {
				// a plain list of addresses
				for (String address : value.split(";|,")) {
					if (!address.trim().isEmpty()) {
						recipients.add(address.trim());
					}
				}
			}
		}
		return recipients.toArray(new String[recipients.size()]);
	}

	@Override
	public short getSendHour() {
		return getShort(IReportConstants.SEND_HOUR_KEY);
	}

	@Override
	public short getSendMinute() {
		return getShort(IReportConstants.SEND_MIN_KEY);
	}

	@Override
	public short getEndHour() {
		return getShort(IReportConstants.END_HOUR_KEY);
	}

	@Override
	public short getEndMinute() {
		return getShort(IReportConstants.END_MIN_KEY);
	}

	/**
	 * Changes a setting in memory; {@link #save()} stores it.
	 */
	@Override
	public void updateValue(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * @return the setting, its default when it was never set, or null when it has neither
	 */
	@Override
	public String getValue(String key) {
		String value = values.get(key);
		return value != null ? value : defaults.get(key);
	}

	/**
	 * @return the setting as a number: a Long for a whole number, else a Double; null when it is
	 * not set or not a number
	 */
	@Override
	public Number getNumber(String key) {
		String value = getValue(key);
		if (value == null) {
			return null;
		}
		String text = value.trim();
		try {
			return Long.valueOf(text);
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(text);
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	@Override
	public void save() throws IOException {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		synchronized (values) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		getConfiguration().update(properties);

		EventAdmin admin = eventAdmin;
		if (admin != null) {
			admin.postEvent(new Event(IReportConstants.REPORT_CONFIGURATION_CHANGE_EVENT_TOPIC, new HashMap<String, Object>()));
		}
	}

	/**
	 * A setting that is not a whole number reads as 0.
	 */
	private short getShort(String key) {
		String value = getValue(key);
		try {
			return value == null ? 0 : Short.parseShort(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected void bindReport(IReport report) {
		Dictionary<String, Object> reportDefaults = report.configDefaults();
		if (reportDefaults == null) {
			return;
		}
		for (Enumeration<String> keys = reportDefaults.keys(); keys.hasMoreElements(); ) {
			String key = keys.nextElement();
			Object value = reportDefaults.get(key);
			if (value != null) {
				defaults.put(key, String.valueOf(value));
			}
		}
	}

	protected void unbindReport(IReport report) {
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	protected void unbindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		if (this.configurationAdmin == configurationAdmin) {
			this.configurationAdmin = null;
		}
	}

	protected void bindLogger(IReportLogger logger) {
		this.logger = logger;
	}

	protected void unbindLogger(IReportLogger logger) {
		if (this.logger == logger) {
			this.logger = null;
		}
	}
}
