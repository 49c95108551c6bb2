/*
 * An OSGi component that serves as the reports plugin and as the plugin service that hands it out.
 * It turns the stored report configuration into a settings form and writes the submitted form back
 * into that configuration. getUxPluginConfigurationElements shows time settings, then
 * enterprise-only targets and custom metrics, then one section per report the license allows.
 * configure reads the same field keys, validates times, normalises recipient lists and writes
 * every value before one save at the end. Both methods ask the license service whether the
 * platform is enterprise, so the enterprise field keys are only read back when they could have
 * been shown.
 */
package com.valbevan.fusionreactor.plugin.reports.internal;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.ConfigurationSectionHeaderElement;
import com.valbevan.fusionreactor.plugin.cfg.HTMLConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.SpacerConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;
import com.valbevan.fusionreactor.plugin.reports.internal.email.EmailHelper;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * IGNORE makes the component skip any Config Admin configuration, so its settings live only in
 * IReportConfiguration, reached through reportConfig.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IPluginService.class, IPlugin.class})
public class ReportPluginComponent implements IPluginService, IPlugin {
	// Each mandatory unary reference must be bound before the component activates. The fields are
	// filled by the bind methods at the end of the class, and the unbind methods set them back to
	// null.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metro;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportConfiguration reportConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportTracker reportTracker;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IReportLogger logger;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService licenseService;
	// Holds the context from activate until deactivate clears it.
	private ComponentContext component;

	protected IReportConfiguration getReportConfig() {
		return reportConfig;
	}

	protected IReportTracker getReportTracker() {
		return reportTracker;
	}

	protected IMetroService getMetro() {
		return metro;
	}

	protected IReportLogger getLogger() {
		return logger;
	}

	protected IODLicenseService getLicenseService() {
		return licenseService;
	}

	protected void setLicenseService(IODLicenseService licenseService) {
		this.licenseService = licenseService;
	}

	@Activate
	protected void activate(ComponentContext component) {
		this.component = component;
	}

	@Modified
	protected void modified(ComponentContext component) {
	}

	@Deactivate
	protected void deactivate(ComponentContext component) {
		this.component = null;
	}

	// The component implements both IPluginService and IPlugin, so it returns itself.
	@Override
	public IPlugin getPlugin() {
		return this;
	}

	@Override
	public void init(IPluginPlatform platform) {
		getLogger().log("ReportPlugin", "Starting Reports plugin");
	}

	@Override
	public boolean isConfigurable() {
		return true;
	}

	@Override
	public List<UxPluginConfigurationElement> getUxPluginConfigurationElements() {
		// Elements are added in display order, and every key given here must match the key
		// configure reads back.
		List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();

		// Hour and minute are stored as separate values and shown joined as HH:MM. Because
		// validateTime stores both padded to two digits, stored values "07" and "05" display as
		// "07:05".
		String sendHour = getReportConfig().getValue("sendhour");
		String sendMinute = getReportConfig().getValue("sendmin");

		elements.add(new ConfigurationSectionHeaderElement("Time Settings", null));
		// The toggle's key "_all_active" is stored by configure under "masteractive".
		BooleanConfigurationElement active = new BooleanConfigurationElement("Active", "_all_active", "When 'Disabled' no reports will be sent, or data gathered.", getReportConfig().isActive(), "Enabled", "Disabled");
		elements.add(active);

		StringConfigurationElement sendTime = new StringConfigurationElement("Send Time", "_send_time", "The time of the day to send the report. In the format of HH:MM.", (sendHour + ':' + sendMinute));
		elements.add(sendTime);


		// The same license check in configure decides whether the enterprise fields are read back.
		boolean enterprise = getLicenseService().getPlatformType().isEnterprise();

		String endHour = getReportConfig().getValue("endhour");
		String endMinute = getReportConfig().getValue("endmin");

		StringConfigurationElement endDay = new StringConfigurationElement("End of Day", "_end_day", "The time of the day to use as the end of the day, when the data resets. In the format of HH:MM.", (endHour + ':' + endMinute));
		elements.add(endDay);
		// The LinkedHashMap keeps Monday to Sunday in insertion order, and setSort(false) stops
		// the select from reordering it.
		if (enterprise) {
			String endOfWeek = getReportConfig().getValue("endofweek");
			Map<String, String> daysOfWeek = new LinkedHashMap<String, String>();
			daysOfWeek.put("Monday", "Monday");
			daysOfWeek.put("Tuesday", "Tuesday");
			daysOfWeek.put("Wednesday", "Wednesday");
			daysOfWeek.put("Thursday", "Thursday");
			daysOfWeek.put("Friday", "Friday");
			daysOfWeek.put("Saturday", "Saturday");
			daysOfWeek.put("Sunday", "Sunday");
			SelectField selectField = new SelectField("_end_week", "End of Week", daysOfWeek, endOfWeek, "The day of the week to use as the end of the week. If set to 'Sunday' the weekly report will be sent on Monday.");
			selectField.setSort(false);
			UxIFieldElement endWeek = new UxIFieldElement(selectField);
			elements.add(endWeek);
		}


		if (enterprise) {
			elements.add(new ConfigurationSectionHeaderElement("Targets", null));
			elements.add(new HTMLConfigurationElement("The values for these targets are used for the arrow indicators in the reports."));

			NumberField uptime = new NumberField("uptime", "Uptime", getReportConfig().getValue("uptime_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			uptime.setSpecial("%");
			uptime.setInfo("The target for the uptime.");
			elements.add(new UxIFieldElement(uptime));

			// Long.valueOf throws NumberFormatException if the stored downtime target is not a
			// whole number. A value of zero is shown as "00:00:00" instead of going through
			// formatDurationInMs, which pairs with configure storing "0" unchanged.
			String value = getReportConfig().getValue("downtime_target");
			long downtimeLong = Long.valueOf(value);
			String modify = downtimeLong == 0L ? "00:00:00" : Formatter.formatDurationInMs(downtimeLong, false);
			TextField downtime = new TextField("downtime", "Downtime", modify);
			downtime.setInfo("The target for the downtime. In the format HH:MM:SS");
			elements.add(new UxIFieldElement(downtime));

			NumberField outage = new NumberField("outage", "Outage", getReportConfig().getValue("outage_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			outage.setInfo("The target for the number of outages.");
			elements.add(new UxIFieldElement(outage));

			NumberField sessions = new NumberField("sessions", "Sessions", getReportConfig().getValue("sessions_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			sessions.setInfo("The target for the number of sessions.");
			elements.add(new UxIFieldElement(sessions));

			NumberField web_requests = new NumberField("web_requests", "Web Requests", getReportConfig().getValue("web_requests_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			web_requests.setInfo("The target for the number of Web Requests.");
			elements.add(new UxIFieldElement(web_requests));

			NumberField req_per_sessions = new NumberField("req_per_sessions", "Requests per Sessions", getReportConfig().getValue("req_per_sessions_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			req_per_sessions.setInfo("The target for the number of web requests per sessions.");
			elements.add(new UxIFieldElement(req_per_sessions));

			NumberField http_5xx = new NumberField("http_5xx", "HTTP 5XX", getReportConfig().getValue("http_5xx_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			http_5xx.setInfo("The target for the number of HTTP 5XX.");
			elements.add(new UxIFieldElement(http_5xx));

			NumberField http_404 = new NumberField("http_404", "HTTP 404", getReportConfig().getValue("http_404_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			http_404.setInfo("The target for the number of HTTP 404.");
			elements.add(new UxIFieldElement(http_404));

			NumberField avg_web_time = new NumberField("avg_web_time", "Avg Web Time", getReportConfig().getValue("avg_web_time_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			avg_web_time.setInfo("The target for the average web request time.");
			avg_web_time.setSpecial("ms");
			elements.add(new UxIFieldElement(avg_web_time));

			NumberField avg_jdbc_time = new NumberField("avg_jdbc_time", "Avg JDBC Time", getReportConfig().getValue("avg_jdbc_time_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			avg_jdbc_time.setInfo("The target for the average JDBC request time.");
			avg_jdbc_time.setSpecial("ms");
			elements.add(new UxIFieldElement(avg_jdbc_time));

			NumberField avg_mem = new NumberField("avg_mem", "Avg Mem", getReportConfig().getValue("avg_mem_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			avg_mem.setInfo("The target for the average heap memory usage.");
			avg_mem.setSpecial("%");
			elements.add(new UxIFieldElement(avg_mem));

			NumberField avg_cpu = new NumberField("avg_cpu", "Avg CPU", getReportConfig().getValue("avg_cpu_target"), NumberField.NumberFieldType.POSITIVE_INTEGER);
			avg_cpu.setInfo("The target for the average system CPU usage.");
			avg_cpu.setSpecial("%");
			elements.add(new UxIFieldElement(avg_cpu));


			elements.add(new ConfigurationSectionHeaderElement("Custom Metrics", null));
			// The options map is built once and shared by the three metric selects, and each
			// select's current value is the stored series id.
			elements.add(new HTMLConfigurationElement("WARNING: Changing these values will reset the custom metric data gathered for the day!</br>All other data will remain intact."));
			Map values = buildValues();
			elements.add(new UxIFieldElement(new SelectField("_metric_1", "Custom Metric 1", values, getReportConfig().getValue("customoneid"), "This is the first custom metric to include in the report.")));
			// The boolean shows "High" for true. configure stores whatever value is submitted
			// under "_target_1", and here it is read back with Boolean.parseBoolean, so anything
			// other than "true" displays as Low.
			elements.add(new BooleanConfigurationElement("Target Metric 1", "_target_1", "The target of this metric, high or low.", Boolean.parseBoolean(getReportConfig().getValue("customonetarget")), "High", "Low"));
			NumberField target_v_1 = new NumberField("_target_v_1", "Target Value Metric 1", getReportConfig().getValue("customonetargetvalue"), NumberField.NumberFieldType.INTEGER);
			target_v_1.setInfo("The numeric target value for this custom metric");
			elements.add(new UxIFieldElement(target_v_1));
			elements.add(new SpacerConfigurationElement());
			elements.add(new UxIFieldElement(new SelectField("_metric_2", "Custom Metric 2", values, getReportConfig().getValue("customtwoid"), "This is the second custom metric to include in the report.")));
			elements.add(new BooleanConfigurationElement("Target Metric 2", "_target_2", "The target of this metric, high or low.", Boolean.parseBoolean(getReportConfig().getValue("customtwotarget")), "High", "Low"));
			NumberField target_v_2 = new NumberField("_target_v_2", "Target Value Metric 2", getReportConfig().getValue("customtwotargetvalue"), NumberField.NumberFieldType.INTEGER);
			target_v_2.setInfo("The numeric target value for this custom metric");
			elements.add(new UxIFieldElement(target_v_2));
			elements.add(new SpacerConfigurationElement());
			elements.add(new UxIFieldElement(new SelectField("_metric_3", "Custom Metric 3", values, getReportConfig().getValue("customthreeid"), "This is the third custom metric to include in the report.")));
			elements.add(new BooleanConfigurationElement("Target Metric 3", "_target_3", "The target of this metric, high or low.", Boolean.parseBoolean(getReportConfig().getValue("customthreetarget")), "High", "Low"));
			NumberField target_v_3 = new NumberField("_target_v_3", "Target Value Metric 3", getReportConfig().getValue("customthreetargetvalue"), NumberField.NumberFieldType.INTEGER);
			target_v_3.setInfo("The numeric target value for this custom metric");
			elements.add(new UxIFieldElement(target_v_3));

		}

		// Reports the license cannot send get no section, and configure skips the same reports, so
		// their stored settings stay unchanged.
		if (getReportTracker() != null) {
			Collection<IReport> reports = getReportTracker().getReports();
			for (IReport report : reports) {
				if (!report.canSendWithThisLicense()) continue;
				elements.add(new ConfigurationSectionHeaderElement(report.getDisplayName(), null));
				String id = report.getId();
				boolean repActive = getReportConfig().isActive(id);
				// Per-report keys are the report id plus "_active" or "_recipients", and configure
				// reads the same keys.
				BooleanConfigurationElement repActEle = new BooleanConfigurationElement("Enabled", id + "_active", "Is this report active.", repActive, "Enabled", "Disabled");
				elements.add(repActEle);

				// The stored recipients are joined with commas for display. configure splits them
				// again on commas or semicolons.
				String[] strings = getReportConfig().recipientsFor(id);
				String recipients = arrayToCSV(strings);
				StringConfigurationElement reportRecip = new StringConfigurationElement("Recipients", id + "_recipients", "A comma separated list of email recipients.", recipients);
				elements.add(reportRecip);

			}
		}
		return elements;
	}

	// Maps series id to display name for the custom metric selects, with a "NONE" entry to mean no
	// metric. A plain HashMap has no defined iteration order, and a series whose id is "NONE"
	// would replace that entry.
	private Map buildValues() {
		Map values = new HashMap();
		values.put("NONE", "NONE");
		IMetro service = getMetro().service();
		List<Series<?>> allSeries = service.getAllSeries();
		for (Series<?> series : allSeries) {
			values.put(series.getId(), series.getName());
		}
		return values;
	}

	@Override
	public List<UxPluginConfigurationResponse> configure(Map configuredElements) {
		ArrayList<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();

		Object send_time = configuredElements.get("_send_time");
		Object end_day = configuredElements.get("_end_day");

		// A missing time key skips validation and leaves the stored time untouched. An invalid
		// time writes nothing for that field and adds a response keyed by the field name.
		if (send_time != null) {
			String stringTime = String.valueOf(send_time);
			String hourError = validateTime(stringTime, "sendhour", "sendmin");
			if (hourError != null) {
				responses.add(new UxPluginConfigurationResponse("_send_time", hourError));
			}
		}

		if (end_day != null) {
			String stringTime = String.valueOf(end_day);
			String hourError = validateTime(stringTime, "endhour", "endmin");
			if (hourError != null) {
				responses.add(new UxPluginConfigurationResponse("_end_day", hourError));
			}
		}

		Object allActive = configuredElements.get("_all_active");
		// String.valueOf turns a missing toggle into the string "null", which is stored as is.
		String masterActive = String.valueOf(allActive);
		getReportConfig().updateValue("masteractive", masterActive);


		boolean customErrors = false;


		boolean enterprise = getLicenseService().getPlatformType().isEnterprise();
		if (enterprise) {

			// getValue falls back to the given default when a target is missing or empty, so a
			// blank uptime field stores "100".
			getReportConfig().updateValue("uptime_target", getValue("uptime", "100", configuredElements));
			String valueToAdd = getValue("downtime", "0", configuredElements);
			// "0" is stored directly. Any other downtime text, expected as HH:MM:SS, is passed
			// through EmailHelper.DowntimeModifier.modify and its result is stored as a string.
			getReportConfig().updateValue("downtime_target", valueToAdd.equals("0") ? valueToAdd : String.valueOf(new EmailHelper.DowntimeModifier().modify(valueToAdd)));
			getReportConfig().updateValue("outage_target", getValue("outage", "0", configuredElements));
			getReportConfig().updateValue("sessions_target", getValue("sessions", "1000", configuredElements));
			getReportConfig().updateValue("web_requests_target", getValue("web_requests", "1000", configuredElements));
			getReportConfig().updateValue("req_per_sessions_target", getValue("req_per_sessions", "100", configuredElements));
			getReportConfig().updateValue("http_5xx_target", getValue("http_5xx", "0", configuredElements));
			getReportConfig().updateValue("http_404_target", getValue("http_404", "0", configuredElements));
			getReportConfig().updateValue("avg_web_time_target", getValue("avg_web_time", "100", configuredElements));
			getReportConfig().updateValue("avg_jdbc_time_target", getValue("avg_jdbc_time", "100", configuredElements));
			getReportConfig().updateValue("avg_mem_target", getValue("avg_mem", "40", configuredElements));
			getReportConfig().updateValue("avg_cpu_target", getValue("avg_cpu", "40", configuredElements));


			Object end_week = configuredElements.get("_end_week");
			if (end_week != null) {
				getReportConfig().updateValue("endofweek", String.valueOf(end_week));
			}

			// A missing select gives "null" through String.valueOf. Neither "null" nor "NONE"
			// triggers a series lookup. The id is stored whether or not the lookup finds a series,
			// but the short name is only updated when one is found, so a failed lookup keeps the
			// previous name and sets customErrors.
			String metric_1_id = String.valueOf(configuredElements.get("_metric_1"));
			if (!metric_1_id.equals("null") && !metric_1_id.equals("NONE")) {
				Series<?> series1 = getMetro().service().getSeries(metric_1_id);
				if (series1 == null) {
					customErrors = true;
				} else {
					String metric_1_name = series1.getShortName();
					getReportConfig().updateValue("customonename", metric_1_name);
				}
			}
			getReportConfig().updateValue("customoneid", metric_1_id);
			getReportConfig().updateValue("customonetarget", String.valueOf(configuredElements.get("_target_1")));
			getReportConfig().updateValue("customonetargetvalue", String.valueOf(configuredElements.get("_target_v_1")));

			String metric_2_id = String.valueOf(configuredElements.get("_metric_2"));
			if (!metric_2_id.equals("null") && !metric_2_id.equals("NONE")) {
				Series<?> series2 = getMetro().service().getSeries(metric_2_id);
				if (series2 == null) {
					customErrors = true;
				} else {
					String metric_2_name = series2.getShortName();
					getReportConfig().updateValue("customtwoname", metric_2_name);
				}
			}
			getReportConfig().updateValue("customtwoid", metric_2_id);
			getReportConfig().updateValue("customtwotarget", String.valueOf(configuredElements.get("_target_2")));
			getReportConfig().updateValue("customtwotargetvalue", String.valueOf(configuredElements.get("_target_v_2")));

			String metric_3_id = String.valueOf(configuredElements.get("_metric_3"));
			if (!metric_3_id.equals("null") && !metric_3_id.equals("NONE")) {
				Series<?> series3 = getMetro().service().getSeries(metric_3_id);
				if (series3 == null) {
					customErrors = true;
				} else {
					String metric_3_name = series3.getShortName();
					getReportConfig().updateValue("customthreename", metric_3_name);
				}
			}
			getReportConfig().updateValue("customthreeid", metric_3_id);
			getReportConfig().updateValue("customthreetarget", String.valueOf(configuredElements.get("_target_3")));
			getReportConfig().updateValue("customthreetargetvalue", String.valueOf(configuredElements.get("_target_v_3")));
		}

		// Only reports that pass canSendWithThisLicense are written, matching the sections built
		// for the form.
		if (getReportTracker() != null) {
			Collection<IReport> reports = getReportTracker().getReports();
			for (IReport report : reports) {
				String id = report.getId();
				if (!report.canSendWithThisLicense()) continue;
				Object recipients = configuredElements.get(id + "_recipients");
				Object active = configuredElements.get(id + "_active");
				// Missing values default to an empty recipient list and "false". Both values are
				// then cast to String, so the submitted values must be Strings.
				if (recipients == null) recipients = "";
				if (active == null) active = "false";

				if (!((String) recipients).isEmpty()) {
					// Splits on ';' or ',' and keeps trimmed, non-empty parts, so "a@x, ;b@y,"
					// becomes ["a@x","b@y"], which is stored as a JSON array string.
					String[] split = ((String) recipients).split(";|,");

					ArrayList<String> emails = new ArrayList<String>();
					for (String s : split) {
						String trim = s.trim();
						if (!trim.isEmpty()) emails.add(trim);
					}

					String recipientsStr = SerializeJson.serialize(emails).toString();
					getReportConfig().updateValue(id + "_recipients", recipientsStr);
				} else {
					// An empty field stores the JSON form of an empty list, not an empty string.
					getReportConfig().updateValue(id + "_recipients", SerializeJson.serialize(new ArrayList()).toString());
				}

				String activeStr = (String) active;
				getReportConfig().updateValue(id + "_active", activeStr);
			}
		}


		// One save persists every value updated above, including the hour and minute values
		// validateTime wrote. A failed save is logged and returned as a response instead of being
		// thrown.
		try {
			getReportConfig().save();
		} catch (IOException e) {
			getLogger().log(Level.INFO, "ReportConfig", "Unable to save configuration.");
			getLogger().log(Level.FINEST, "ReportConfig", "Unable to save configuration.", e);
			responses.add(new UxPluginConfigurationResponse("Unable to save.", "Cannot persist settings: " + e.getMessage()));
		}
		// This response is added after the save attempt, and its text reports that the other
		// settings were saved.
		if (customErrors) {
			responses.add(new UxPluginConfigurationResponse("Custom Metrics", "Unable to find display name for one or more custom series. All other settings saved."));
		}
		return responses;
	}

	// Treats an absent key and a value whose string form is empty as the same case, returning the
	// default for both.
	private String getValue(String target, String defaultValue, Map configuredElements) {
		Object obj = configuredElements.get(target);
		if (obj == null) {
			return defaultValue;
		}
		String objVal = String.valueOf(obj);
		if (objVal.isEmpty()) {
			return defaultValue;
		}
		return objVal;
	}

	// Returns null on success, after writing both padded parts under the given keys, or an error
	// message otherwise. "7:5" stores "07" and "05". "12:60" fails the minute range. "1:2:3"
	// splits into three parts and fails. "12:" splits into one part, because split drops trailing
	// empty strings, and fails. ":30" splits into two parts, but Integer.valueOf("") throws and
	// the catch returns the parse message.
	private String validateTime(String stringTime, String hourKey, String minKey) {

		if (stringTime.contains(":")) {
			String[] split = stringTime.split(":");
			if (split.length != 2) {
				return "Unable to parse time. Must be in format of HH:MM";
			}
			String hour = split[0];
			String min = split[1];
			try {
				Integer hourInt = Integer.valueOf(hour);
				Integer minInt = Integer.valueOf(min);
				if (hourInt > 23 || hourInt < 0) {
					return "Invalid hour. Must be between 0 and 23.";
				} else if (minInt > 59 || minInt < 0) {
					return "Invalid minute. Must be between 0 and 59.";
				}
				// Both values are written only after both range checks pass, so a bad minute never
				// leaves a new hour stored.
				getReportConfig().updateValue(hourKey, ensureTwoDigits(hour));
				getReportConfig().updateValue(minKey, ensureTwoDigits(min));
				return null;
			} catch (Exception e) {
				return "Unable to parse time. Must be in format of HH:MM";
			}

		} else {
			return "Unable to parse time. Must be in format of HH:MM";
		}
	}

	// Re-parses the value, so a leading zero is normalised: "007" becomes "07" and "12" stays
	// "12". Callers pass only values already checked to be 0 to 59, so the parse cannot fail here.
	private String ensureTwoDigits(String val) {
		Integer integer = Integer.valueOf(val);
		if (integer < 10) return "0" + integer;
		return String.valueOf(integer);
	}

	// Appends a comma after each entry and then removes the last one, so {"a","b"} gives "a,b" and
	// an empty array gives "".
	private String arrayToCSV(String[] strings) {
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			sb.append(string).append(',');
		}
		String ret = sb.toString();

		if (ret.endsWith(",")) {
			return ret.substring(0, ret.length() - 1);
		} else {
			return ret;
		}
	}

	// Each bind stores the new service. Each unbind clears the field only if it still holds that
	// same instance, so a replacement bound before the old service's unbind is not lost.
	protected void bindMetro(IMetroService metro) {
		this.metro = metro;
	}

	protected void unbindMetro(IMetroService service) {
		if (this.metro == service) {
			this.metro = null;
		}
	}

	protected void bindReportConfig(IReportConfiguration reportConfig) {
		this.reportConfig = reportConfig;
	}

	protected void unbindReportConfig(IReportConfiguration configuration) {
		if (this.reportConfig == configuration) {
			this.reportConfig = null;
		}
	}

	protected void bindReportTracker(IReportTracker reportTracker) {
		this.reportTracker = reportTracker;
	}

	protected void unbindReportTracker(IReportTracker tracker) {
		if (this.reportTracker == tracker) {
			this.reportTracker = null;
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

	protected void bindLicenseService(IODLicenseService licenseService) {
		this.licenseService = licenseService;
	}

	protected void unbindLicenseService(IODLicenseService service) {
		if (this.licenseService == service) {
			this.licenseService = null;
		}
	}

}
