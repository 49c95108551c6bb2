package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

/**
 * Global agent hook holding a static reference to the transit implementation.
 */
public abstract class AgentImplementationHook {

    /**
     * the transit
     */
    private static ITransit transit;
    
    
    /**
     * Get the transit
     * 
     * @return the transit
     */
    public static ITransit getTransit() {
        // Returns null until setTransit has been called; callers must check before use.
        return transit;
    }

    
    /**
     * Set the transit
     * @param transit the transit to set
     */
    public static void setTransit(ITransit transit) {
        // One static slot for the whole class loader; a later call replaces the earlier transit
        // for every caller.
        AgentImplementationHook.transit = transit;
    }
    
}
