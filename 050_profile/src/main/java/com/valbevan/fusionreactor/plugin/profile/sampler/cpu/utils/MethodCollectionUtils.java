package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.MethodContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the method-to-context map into a list so it can be sorted.
 */
public class MethodCollectionUtils {

    private MethodCollectionUtils() {
    }

    /**
     * A simple wrapper class to contain the {@link MethodCall} and its {@link MethodContext}
     */
    public static class Method {

        final private MethodCall methodCall;
        final private MethodContext methodContext;

        public Method(final MethodCall methodCall, final MethodContext methodContext) {
            this.methodCall = methodCall;
            this.methodContext = methodContext;
        }

        public MethodCall getCall() {
            return methodCall;
        }

        public MethodContext getContext() {
            return methodContext;
        }
    }

    /**
     * Loop over the raw data and generates a list of {@link Method}
     *
     * @param raw the raw data
     * @return the list of methods
     */
    public static List<Method> getList(Map<MethodCall, MethodContext> raw) {
        // The list follows the map's iteration order, and an empty map gives an empty list.
        List<Method> list = new ArrayList<Method>();
        // iterate over each entry
        for (Map.Entry<MethodCall, MethodContext> entry : raw.entrySet()) {
            // create a new Method object to wrap the call
            Method m = new Method(entry.getKey(), entry.getValue());
            // add to the list
            list.add(m);
        }
        return list;
    }
}
