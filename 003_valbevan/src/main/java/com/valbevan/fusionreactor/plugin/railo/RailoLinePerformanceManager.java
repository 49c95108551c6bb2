/*
 * Records whether line performance tracking should be on, and forwards that state and the shutdown
 * flag to the instrumentation singleton when it exists.
 */
package com.valbevan.fusionreactor.plugin.railo;

public class RailoLinePerformanceManager {
	private static final RailoLinePerformanceManager INSTANCE = new RailoLinePerformanceManager();
	private boolean state;

	public static RailoLinePerformanceManager getInstance() {
		return INSTANCE;
	}

	public void setActive(final boolean state) {
		// Stored first so that an instrumentation created later picks it up through isActive.
		this.state = state;
		final RailoLinePerformanceInstrumentation railoInstance = RailoLinePerformanceInstrumentation.getInstance();
		if (railoInstance != null) {
			railoInstance.setActive(state);
		}
	}

	public void isShuttingDown(final boolean shuttingDown) {
		final RailoLinePerformanceInstrumentation railoInstance = RailoLinePerformanceInstrumentation.getInstance();
		if (railoInstance != null) {
			railoInstance.isShuttingDown(shuttingDown);
		}
	}

	public boolean isActive() {
		return state;
	}
}
