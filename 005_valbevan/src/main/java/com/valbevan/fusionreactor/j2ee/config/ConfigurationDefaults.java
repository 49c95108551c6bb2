/*
 * Groups named default values as static final primitives and strings. The compiler inlines these
 * into any class that uses them, so changing one means recompiling those classes.
 */
package com.valbevan.fusionreactor.j2ee.config;

public class ConfigurationDefaults {
	public static final boolean CP_HONOUR_TIMEOUT=false;
	public static final int CP_GRACE_PERIOD=5;
	public static final String CP_SCOPE_TIMEOUT="TIMEOUT";
	/**
	 * Three comma-separated values held in one string; a reader must split it.
	 */
	public static final String METRIC_CRASHPROTECTION_PERIODS="20,60,600";
	public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_OK2W=1;
	public static final int METRIC_CRASHPROTECTION_STATUSTHRESHOLDS_W2C=2;
	public static final String METRIC_CRASHPROTECTION_STATUSPERIOD="60";
	public static final boolean PERSIST_HEADERS=true;
	public static final boolean CP_BUFFERING_ACTIVE=false;
	public static final int CP_BUFFERING_BUFFERSIZE=1048575;
	public static final int CP_BUFFERING_LASTFLUSHSIZE=32000;
	
}
