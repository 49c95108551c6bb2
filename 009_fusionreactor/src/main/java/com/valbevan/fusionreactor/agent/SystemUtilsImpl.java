/*
 * Exposes JDBC tracking state through ISystemUtils by forwarding each call to JDBCUtils's static
 * switches.
 */
package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.jdbc.JDBCUtils;

import java.management.fusionreactor.ISystemUtils;

public class SystemUtilsImpl implements ISystemUtils {

	public boolean isJdbcTrackingOn() {
		return JDBCUtils.isTracking();
	}

	public void enableJdbcTracking() {
		JDBCUtils.trackingOn();
	}

	public void disabledJdbcTracking() {
		JDBCUtils.trackingOff();
	}
}
