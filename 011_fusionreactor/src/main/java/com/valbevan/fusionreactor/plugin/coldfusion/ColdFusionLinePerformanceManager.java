package com.valbevan.fusionreactor.plugin.coldfusion;

/**
 * Holds the wanted on or off state, so it can be set before the instrumentation exists.
 */
public class ColdFusionLinePerformanceManager {
    private static final ColdFusionLinePerformanceManager INSTANCE = new ColdFusionLinePerformanceManager();
    private boolean state;

    public static ColdFusionLinePerformanceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Activate and deactivate instrumentation,
     *
     * @param state true to activate, false to deactivate
     */
    public void setActive(boolean state) {
        this.state = state;
        ColdFusionLinePerformanceInstrumentation instance = ColdFusionLinePerformanceInstrumentation.getInstance();
        // createInstance reads this stored state when it builds the instance.
        if (instance == null) {
            // this has not been initialised yet
            // so keep the state, when initialised it will use this
            // to determine if it should start active.
            return;
        }
        instance.setActive(state);
    }

    /**
     * Get the active state
     *
     * @return true if active
     */
    public boolean isActive() {
        return state;
    }
}
