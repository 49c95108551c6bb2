package com.valbevan.fusionreactor.plugin.reports;

/**
 * Shared map, configuration and event-topic keys for reports. The string values are persisted and
 * exchanged, so changing one breaks reading of data already stored under the old key.
 */
public interface IReportConstants {

	/**
	 * Metric keys. Their values are used as map keys, so each must stay unique within this
	 * interface.
	 */
	String WEB_COUNT = "webc";
	String WEB_RUNTIME = "webr";
	String JDBC_COUNT = "jdbcc";
	String JDBC_RUNTIME = "jdbcr";
	String CPU = "cpu";
	String MEM = "mem";
	String CURRENT_KEY = "current"; // used for zip file structure
	String DATA_STORE_ID = "data_store_id"; // used for zip file structure
	String LAST_UPDATE = "lastupdate"; // used for archiving
	String NEWEST_DAY = "newestday"; // used for archiving
	String SEND_MIN_KEY = "sendmin"; // What is the minutes for the current run?
	String SEND_HOUR_KEY = "sendhour"; // What is the hour for the current run?
	String END_MIN_KEY = "endmin"; // What is the minute for the end time of the range?
	String END_HOUR_KEY = "endhour"; // What is the hour for the end time of the range?
	String END_OF_WEEK = "endofweek"; // What is the end day of the week
	String MASTER_ACTIVE = "masteractive"; // is the report active
	/**
	 * The three custom metric slots follow one naming pattern: "customone", "customtwo" and
	 * "customthree", plus a suffix for each attribute.
	 */
	String CUSTOM_METRIC_1 = "customone";
	String CUSTOM_METRIC_2 = "customtwo";
	String CUSTOM_METRIC_3 = "customthree";
	String CUSTOM_METRIC_1_TARGET = "customonetarget";
	String CUSTOM_METRIC_2_TARGET = "customtwotarget";
	String CUSTOM_METRIC_3_TARGET = "customthreetarget";
	String CUSTOM_METRIC_1_ID = "customoneid";
	String CUSTOM_METRIC_2_ID = "customtwoid";
	String CUSTOM_METRIC_3_ID = "customthreeid";
	String CUSTOM_METRIC_1_NAME = "customonename";
	String CUSTOM_METRIC_2_NAME = "customtwoname";
	String CUSTOM_METRIC_3_NAME = "customthreename";
	String CUSTOM_METRIC_1_UNIT = "customoneunit";
	String CUSTOM_METRIC_2_UNIT = "customtwounit";
	String CUSTOM_METRIC_3_UNIT = "customthreeunit";
	String CUSTOM_METRIC_1_TARGET_VALUE = "customonetargetvalue";
	String CUSTOM_METRIC_2_TARGET_VALUE = "customtwotargetvalue";
	String CUSTOM_METRIC_3_TARGET_VALUE = "customthreetargetvalue";
	String SESSION_KEY = "sessions";
	/**
	 * Defaults for an unconfigured custom metric slot.
	 */
	String DEFAULT_CUSTOM = "NONE";
	String DEFAULT_CUSTOM_NAME = "NONE";
	String DEFAULT_CUSTOM_UNIT = "NONE";
	String DEFAULT_CUSTOM_TARGET = "true";
	/**
	 * Report identifiers. The per-report active and recipients keys are built by appending
	 * ACTIVE_KEY_SUFFIX or RECIPIENTS_SUFFIX to one of these.
	 */
	String DAILY = "daily";
	String WEEKLY = "weekly";
	String MONTHLY = "monthly";
	String SLA_DAILY = "slareport";
	/**
	 * For example, DAILY + ACTIVE_KEY_SUFFIX gives "daily_active".
	 */
	String ACTIVE_KEY_SUFFIX = "_active"; // Suffix for active key
	String RECIPIENTS_SUFFIX = "_recipients"; // Suffix for recipients key
	String SCORE_KEY = "score";
	/**
	 * Outage.toJSONString and the Outage map constructor must agree on TIME_KEY, DURATION_KEY,
	 * RUNNING_KEY and REASON_KEY for a round trip to work.
	 */
	String DATE_KEY = "date";
	String CLOSED_DATE_KEY = "closed_date"; // for storing the closed date
	String VERSION = "version"; // version in plugin
	String TYPE = "type"; // sla or daily
	String SEND_DATE_KEY = "senddate";
	String SENT_DATE_KEY = "sentdate";
	String SENT = "sent"; // status is sent
	String HEART_BEAT_KEY = "heartbeat";
	String ERRORS_MAP_KEY = "errorsmap";
	String AGGREGATE_MAP_KEY = "aggregatemap";
	String OUTAGES_KEY = "outages";
	String WEB_METRICS_KEY = "webmetrics";
	String JDBC_METRICS_KEY = "jdbcmetrics";
	String SERVER_START_KEY = "serverstart";
	String TIME_KEY = "time";
	String DURATION_KEY = "duration";
	String RUNNING_KEY = "running";
	String REASON_KEY = "reason";
	String UUID = "pack_id"; // The id for the update packs
	String SETTINGS_P = "repsettings";
	String REPORT_PAGE_SUFFIX = "_pa_cur"; // suffix for page cursor position for report page.
	/**
	 * Event topic names. Publishers and subscribers must use the same string.
	 */
	String REPORT_CONFIGURATION_CHANGE_EVENT_TOPIC = "reportconfigchangeevent";
	String EMAIL_POLL_EVENT_TOPIC = "emailpolleventtopic";
	String EMAIL_POLL_EVENT_COMPLETE_EVENT_TOPIC = "emailpolleventcompleteeventtopic";
	String REPORT_DAY_RESET_EVENT_TOPIC = "dayreseteventtopic";
	String DATA_POINT_ROTATION_COMPLETE_EVENT_TOPIC = "datapointrotationcompleteevent";
	/**
	 * Property keys carried on the events above.
	 */
	String EVENT_DURATION = "event_duration";
	String EVENT_DATA_ID = "event_data_id";
	String EVENT_OLD_ID = "event_old_id";
	String EVENT_NEW_ID = "event_new_id";

	String SERVICE_NAME = "service_name";
	String LICENSE_KEY = "license_key";

	/**
	 * License tiers compared by reports when deciding whether they may be sent.
	 */
	String ENT = "enterprise";
	String STD = "standard";
	String STD_ONLY = "std_only";

	// SLA Report Popup modal
	String UPTIME_TARGET = "uptime_target";
	/**
	 * Target keys for the SLA report settings.
	 */
	String DOWNTIME_TARGET = "downtime_target";
	String OUTAGE_TARGET = "outage_target";
	String SESSIONS_TARGET = "sessions_target";
	String WEB_REQUESTS_TARGET = "web_requests_target";
	String REQ_PER_SESSIONS_TARGET = "req_per_sessions_target";
	String HTTP_5XX_TARGET = "http_5xx_target";
	String HTTP_404_TARGET = "http_404_target";
	String AVG_WEB_TIME_TARGET = "avg_web_time_target";
	String AVG_JDBC_TIME_TARGET = "avg_jdbc_time_target";
	String AVG_MEM_TARGET = "avg_mem_target";
	String AVG_CPU_TARGET = "avg_cpu_target";

}
