/*
 * Holds the process-wide on/off state for Lucee line tracking and forwards state and shutdown
 * changes to the instrumentation singleton when one exists.
 */
package com.valbevan.fusionreactor.plugin.lucee;

public class LuceeLinePerformanceManager {

    /**
     * Created eagerly when the class loads.
     */
    private static final LuceeLinePerformanceManager INSTANCE = new LuceeLinePerformanceManager();

    private boolean state;

    public static LuceeLinePerformanceManager getInstance() {
        return INSTANCE;
    }

    public void setActive(boolean state) {
        this.state = state;

        // set the performance instrumentation
        LuceeLinePerformanceInstrumentation luceeInstance = LuceeLinePerformanceInstrumentation.getInstance();
        // the instrumentation may not exist yet; in this case the stored state
        // is read in LuceeLinePerformanceInstrumentation#createInstance
        if (luceeInstance != null) {
            luceeInstance.setActive(state);
        }
    }

    public void isShuttingDown(boolean shuttingDown) {
        // Unlike the active state, the shutdown flag is not stored here, so a call made before the
        // instrumentation exists has no lasting effect.
        LuceeLinePerformanceInstrumentation luceeInstance = LuceeLinePerformanceInstrumentation.getInstance();
        if (luceeInstance != null) {
            luceeInstance.isShuttingDown(shuttingDown);
        }
    }

    public boolean isActive() {
        return state;
    }
}
