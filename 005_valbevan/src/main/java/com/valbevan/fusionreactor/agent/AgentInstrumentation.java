package com.valbevan.fusionreactor.agent;

import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;

import java.util.HashMap;

/**
 * A class to contain the instrumentation for all setup
 */
public class AgentInstrumentation {
    HashMap<String, Object> mib = new HashMap<String, Object>();

    public AgentInstrumentation() {
        // Only the "coldfusion" key is filled; get returns null for any other key.
        mib.put("coldfusion", new Instrumentation());
    }
    
    /**
     * get the instrumentation for the given name
     * @param key the key of the object to get
     * @return the object from the instrumentation
     */
    public Object get(String key) {
        return mib.get(key);
    }
}
