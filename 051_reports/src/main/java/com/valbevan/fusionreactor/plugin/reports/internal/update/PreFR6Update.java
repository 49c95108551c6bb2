package com.valbevan.fusionreactor.plugin.reports.internal.update;

import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.Dictionary;
import java.util.logging.Level;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * This class deals with the update from the FR5 Report plugin to the FR6 version
 */
public class PreFR6Update {

	/**
	 * Copy the values from the old report configuration into the new FR6 config settings
	 *
	 * @param configAdmin the config admin
	 * @param configuration the configuration
	 * @param properties configuration properties
	 * @param reportLogger logger
	 * @return true if the update completed (or there was nothing to migrate), false if an exception occurred
	 */
	@SuppressWarnings("unchecked")
	public boolean run(ConfigurationAdmin configAdmin, Configuration configuration, Dictionary<String, Object> properties, IReportLogger reportLogger) {
		// Any exception from reading, deleting or updating config lands in the catch below and
		// yields false, so a failed migration never aborts the caller.
		try {
			// Grab the old config
			Configuration oldConfig = configAdmin.getConfiguration("com/valbevan/fusionreactor/plugin/dailyreport/DailyReportPlugin", null);
			// getProperties returns null for a configuration that was never updated, which is how
			// the absence of an FR5 install shows here.
			Dictionary<String, Object> oldProperties = oldConfig.getProperties();
			if (oldProperties != null && !oldProperties.isEmpty()) {
				//Grab the old settings we are interested in
				Object enabled = oldProperties.get("send_email_enabled");
				Object plugin_email = oldProperties.get("plugin_email");
				Object sendTime = oldProperties.get("report_time");


				//convert and set into the new properties if they exist
				if (enabled != null) {
					properties.put("masteractive", enabled.toString());
				}

				//FR5 had a single time for sending, so we split it into the start/end times
				if (sendTime != null) {
					// Assumes "HH:MM" form; a value without a colon throws
					// ArrayIndexOutOfBoundsException here and the whole migration returns false.
					String[] split = sendTime.toString().split(":");
					properties.put("sendhour", split[0]);
					properties.put("sendmin", split[1]);
					// The end time is set equal to the start, so the single FR5 send time becomes
					// a window of zero length.
					properties.put("endhour", split[0]);
					properties.put("endmin", split[1]);
				}

				//FR5 had a single value for all email, plugin_email was a string, we convert to list format in FR6
				if (plugin_email != null) {
					// Each comma-separated address becomes one list entry, e.g. "a@x,b@y" gives
					// ["a@x","b@y"]; no whitespace is trimmed.
					String[] split = plugin_email.toString().split(",");
					// The same serialized list is shared by all four report types because FR5 had
					// only one recipient setting.
					String tos = SerializeJson.serialize(split).toString();
					properties.put("daily_recipients", tos);
					properties.put("slareport_recipients", tos);
					properties.put("weekly_recipients", tos);
					properties.put("monthly_recipients", tos);
				}

				//clean up and delete the old config
				oldConfig.delete();
				//and overwrite the new settings.
				configuration.update(properties);
				// The old config is deleted before the new one is written, so a failure in update
				// leaves neither copy.
				reportLogger.log(Level.INFO, "PreFR6Updater", "Successfully updated from FR 5.");
				return true;
			} else {
				// No old properties means there is nothing to migrate, which still counts as
				// success.
				reportLogger.log(Level.INFO, "PreFR6Updater", "Successfully updated from FR 5.");
				return true;
			}
		} catch (Exception e) {
			// Guards only the catch path; the success paths call reportLogger without a null
			// check.
			if (reportLogger != null) {
				reportLogger.log(Level.INFO, "PreFR6Updater", "Exception during update process; unable to migrate FR 5 report configuration.");
				reportLogger.log(Level.FINEST, "PreFR6Updater", "Exception during update process; unable to migrate FR 5 report configuration.", e);
			}
			return false;
		}
	}
}
