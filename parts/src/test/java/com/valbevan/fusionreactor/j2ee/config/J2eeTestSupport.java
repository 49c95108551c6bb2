package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.capi.event.IEvent;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Test support, not under test: what the core and the servlet container hand the agent-side (javax) request handler
 * when it runs outside them.
 */
public final class J2eeTestSupport {

    private J2eeTestSupport() {
    }

    /**
     * Hands the handler its configuration the way the core's configuration event does.
     */
    public static void configure(final Map<String, String> settings) {
        Configuration.configuration.handleEvent(new IEvent() {
            public Map getPayload() {
                return settings;
            }

            public String getTopic() {
                return BaseConfiguration.getRequiredTopic();
            }
        });
    }

    /**
     * Hands the handler a configuration with tracking on or off ("true", "false") and J2EE tracking off.
     */
    public static void configureActive(String active) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, active);
        settings.put(BaseConfiguration.J2EE_ACTIVE, "false");
        configure(settings);
    }

    /**
     * An object of the interface that answers each method with the answer under its name (a Function answer is
     * applied to the arguments); a method without one gives false, 0, an empty enumeration or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(J2eeTestSupport.class.getClassLoader(), new Class<?>[] {type},
            (p, method, args) -> {
                Object answer = answers.get(method.getName());
                if (answer instanceof Function) {
                    return ((Function<Object[], Object>) answer).apply(args);
                }
                if (answer == null && method.getReturnType() == boolean.class) {
                    return false;
                }
                if (answer == null && method.getReturnType() == int.class) {
                    return 0;
                }
                if (answer == null && method.getReturnType() == long.class) {
                    return 0L;
                }
                return answer == null && method.getReturnType() == Enumeration.class ? Collections.emptyEnumeration() : answer;
            });
    }
}
