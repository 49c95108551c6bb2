/*
 * Collects string keys and numeric limits for the enterprise dashboard in one interface. As
 * interface fields, each is implicitly public, static and final, so it is a compile-time constant
 * read without an instance. EDHelper writes string literals equal to several of these values, such
 * as the alerting metric names and the graph series map keys. A value changed here must also
 * change there, or lookups by these keys will no longer find EDHelper's entries.
 */
package com.valbevan.fusionreactor.pages.enterprise.dashboard.helper;

public interface EDConstants {
	public int ANGLE_MAX = 180;
	public int BAR_MAX = 30;
	public int PERCENTAGE_MAX = 100;
	public int DEFAULT_GRAPH_MAX = 0;
	public long MEMORY_DENOMINATOR = 1024;
	
	public String STATUS_SOURCE_DEFAULT = "pollStatus";
	public String MEMORY_KEY = "memory";
	public String REQUEST_KEY = "requests";
	public String CPU_KEY = "cpu";
	public String NOTIFICATIONS_KEY = "notifications";
	public String AVERAGE_REQUEST_TIME_KEY = "averageRequestTime";
	public String REQUEST_TIME_GUAGE_VALUE = "requestTimeGauge";
	
	public String USAGE_KEY = "Usage";
	public String SYSTEM_USAGE_KEY = "SystemUsage";
	
	public String CURRENT_KEY = "current";
	public String LOAD_KEY = "load";
	public String MEAN_RUNTIME_KEY = "meanRuntime";
	public String TOTAL_KEY = "total";
	public String SLOW_COUNT_KEY = "slowcount";
	public String BAR_VALUE_KEY = "barVal";
	public String PERCENTAGE_KEY = "percentage";
	public String USED_KEY = "used";
	public String FREE_KEY = "free";
	public String MAX_KEY = "max";
	public String ALLOCATED_KEY = "allocated";
	public String UNREAD_KEY = "unread";
	public String REQ_ACTIVITY_KEY= "ReqActivity";
	public String AVG_REQ_TIME_KEY = "AvgReqTime";
	public String GAUGE_AVERAGE = "gauge_avg";
	public String REQ_COUNT_KEY = "ReqCount";
	public String JDBC_ACTIVITY_KEY = "JDBCActivity";
	public String JDBC_TIME_KEY = "JDBCTime";
	public String MEMORY_FREE_KEY = "MemoryFree";
	public String CPU_USAGE_KEY = "CPUUsage";
	public String JDBC_KEY = "jdbc";
	public String SCALE_KEY = "scale";
	public String AVERAGE_KEY = "avg";

	public String QUEUE_SIZE_KEY = "queueSize";
	public String SLOW_PAGES_KEY = "slowPages";
	
	/**
	 * This value, with MEMORY_KEY, JDBC_KEY, SLOW_PAGES_KEY, REQUEST_QUALITY_KEY,
	 * RUNTIME_TIMEOUT_KEY and LOW_MEMORY_KEY, equals one of the seven metric names
	 * EDHelper.calculateAlerts writes as literals into the alerting map, so these keys address its
	 * entries.
	 */
	public String LONG_REQUEST_KEY = "longRequest";
	
	/*
	 * Basic metadata for pollStatus ajax request
	 */
	public String ACTIVATION_KEY = "Activation";
	public String ID_KEY = "id";
	public String NAME_KEY = "name";
	public String URL_KEY = "url";
	public String ONLINE_KEY = "online";
	public String SCRIPT_KEY= "script";
	public String PID_KEY = "pid";
	public String ACTIVATED_KEY = "activated";
	public String LICENCE_KEY = "licence";
	public String CREATED_AT_KEY = "createdAt";
	public String FRUID_KEY = "fruid";
	public String POLL_STATUS_STRING_KEY = "pollStatusString";
	public String STATUS_KEY = "status";
	public String CRASH_PROTECTION_KEY = "crashProtection";
	public String ALERTING_STATUS_KEY = "alertingStatus";
	public String STATUS_SOURCE_METRIC_KEY = "statusSourceMetric";
	public String GRAPH_VALUES_KEY = "graphValues";
	public String GAUGE_VALUES_KEY = "gaugeValues";
	public String SERIALIZED_METRICS_KEY = "serializedMetrics";
	public String MEMBERS_KEY = "members";
	public String REQUEST_QUALITY_KEY = "requestQuality";
	public String RUNTIME_TIMEOUT_KEY = "runtimeTimeout";
	public String LOW_MEMORY_KEY = "lowMemory";
	
	public String SERVER_UP_TIME = "serverUpTime";
	public String RECENT_SLOW_PAGES = "RecentSlowPages";
	/**
	 * Same value as REQ_COUNT_KEY, and AVG_REQ_TIME below equals AVG_REQ_TIME_KEY, so either name
	 * of a pair addresses the same map entry.
	 */
	public String REQ_COUNT = "ReqCount";
	public String AVG_REQ_TIME = "AvgReqTime";
	public String AVG_TOTAL_REQ_TIME = "AvgTotalReqTime";
	public String AVG_DB_TIME = "AvgDBTime";
	public String AVG_MAX_MEMORY = "AvgMaxMemory";
	public String AVG_USED_MEMORY = "AvgUsedMemory";
	
	/**
	 * These four equal the literal keys EDHelper.wrapEDGraphSeries puts in its series map;
	 * SERIES_MAX shares its value with MAX_KEY.
	 */
	public String SERIES_ONE = "series1";
	public String SERIES_TWO = "series2";
	public String SERIES_UNIT = "unit";
	public String SERIES_MAX = "max";

}
