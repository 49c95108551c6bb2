package com.valbevan.fusionreactor.plugin.jvmti.impl;

/**
 * A single boolean that keeps track of whether a hook is enabled or not.
 */
public class HookState {

    /** Whether the hook is enabled. */
    private boolean hookEnabled = false;

    /**
     * Instantiates a new, disabled hook state.
     */
    public HookState() {
        // Redundant with the initializer; the state is a plain field with no synchronization
        // between threads.
        this.hookEnabled = false;
    }

    /**
     * Checks if the hook is enabled.
     * 
     * @return true, if the hook is enabled
     */
    public boolean isHookEnabled() {
        return hookEnabled;
    }

    /**
     * Sets whether the hook is enabled.
     * 
     * @param enabled the new enabled state
     */
    public void setHookEnabled(boolean enabled) {
        this.hookEnabled = enabled;
    }
}
