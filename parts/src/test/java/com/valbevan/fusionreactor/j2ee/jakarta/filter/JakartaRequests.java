package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support, not under test: the core's and the servlet container's side of a request on the jakarta path.
 */
final class JakartaRequests {

    private JakartaRequests() {
    }

    /**
     * Hands the handler its configuration the way the core's configuration event does.
     */
    static void configure(Map<String, String> settings) {
        ConfigurationEvent.send(settings);
    }

    private static class ConfigurationEvent extends Configuration {
        static void send(final Map<String, String> settings) {
            configuration.handleEvent(new IEvent() {
                public Map getPayload() {
                    return settings;
                }

                public String getTopic() {
                    return BaseConfiguration.getRequiredTopic();
                }
            });
        }
    }

    /**
     * Runs a GET of the path on 127.0.0.1:8080 through the handler the woven jakarta servlets call, with the chain as
     * the application.
     */
    static void get(String path, FilterChain chain) throws Exception {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("getRequestURI", path);
        request.put("getRequestURL", new StringBuffer("http://127.0.0.1:8080" + path));
        request.put("getServletPath", path);
        request.put("getMethod", "GET");
        request.put("getRemoteAddr", "127.0.0.1");
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("getCharacterEncoding", "ISO-8859-1");
        new FusionReactorRequestHandler().handle((HttpServletRequest) proxy(HttpServletRequest.class, request),
            (HttpServletResponse) proxy(HttpServletResponse.class, response), chain);
    }

    private static Object proxy(Class<?> type, final Map<String, Object> answers) {
        return Proxy.newProxyInstance(JakartaRequests.class.getClassLoader(), new Class<?>[] {type},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    Class<?> returned = method.getReturnType();
                    if (returned == boolean.class) {
                        return false;
                    }
                    if (returned == int.class) {
                        return 0;
                    }
                    if (returned == long.class) {
                        return 0L;
                    }
                    return returned == Enumeration.class ? Collections.emptyEnumeration() : null;
                }
            });
    }
}
