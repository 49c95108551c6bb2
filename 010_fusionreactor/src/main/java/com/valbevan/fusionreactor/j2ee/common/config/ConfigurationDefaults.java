package com.valbevan.fusionreactor.j2ee.common.config;

/**
 * Default values for the crash protection and buffering settings.
 */
public class ConfigurationDefaults {
	/** Default for the Honour Timeout Crash Protection feature. */
	public static final boolean CP_HONOUR_TIMEOUT = false;

	/** Default for the grace period for the TIMEOUT Crash Protection feature. */
	public static final int CP_GRACE_PERIOD = 5;

	/** Default for the TIMEOUT Crash Protection scope. */
	public static final String CP_SCOPE_TIMEOUT = "TIMEOUT";

	/** Default crash protection metric periods. */
	public static final String METRIC_CRASHPROTECTION_PERIODS = "20,60,600";

	public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_OK2W = 1;
	public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_W2C = 2;
	public static final String METRIC_CRASHPROTECTION_STATUSPERIOD = "60";

	public static final boolean PERSIST_HEADERS = true;

	/** Default for the Buffering Crash Protection feature. */
	public static final boolean CP_BUFFERING_ACTIVE = false;

	/** Default buffer size for the Buffering Crash Protection feature. */
	public static final int CP_BUFFERING_BUFFERSIZE = 1048575;

	/**
	 * Unlike the sizes above, this one has no describing comment; its value is 32000.
	 */
	public static final int CP_BUFFERING_LASTFLUSHSIZE = 32000;
}
