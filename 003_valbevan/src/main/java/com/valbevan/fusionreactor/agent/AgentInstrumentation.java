package com.valbevan.fusionreactor.agent;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;

public class AgentInstrumentation {

    /**
     * The map is a plain HashMap shared statically, so concurrent add and get calls are not
     * synchronized here.
     */
    private static final HashMap<String, Object> mib = new HashMap<String, Object>();
    private static Instrumentation instrumentation;

    public AgentInstrumentation(final Instrumentation inst) {
        // The constructor writes a static field, so the most recently created instance determines
        // what getInstrumentation returns for everyone.
        this.instrumentation = inst;
    }

    /**
     * @return the Instrumentation currently available to us.
     */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Adds an instrumentation to the Agent mib
     *
     * @param instrumentation
     */
    public static void add(final String id, final Object instrumentation) {
        mib.put(id, instrumentation);
    }

    /**
     * @param key
     * @return an on request Object instance from the Agent mib
     */
    public Object get(final String key) {
        return mib.get(key);
    }
}
