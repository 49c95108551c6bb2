package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The jakarta (servlet 5/6) request path: the handler the woven jakarta servlets call takes its configuration from the
 * core's configuration event and then runs each request as a WebRequest transaction.
 */
public class FusionReactorRequestHandlerTest {

    /**
     * Hands the handler its configuration the way the core's configuration event does.
     */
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

    @After
    public void withdrawTransitAndTracking() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, "false");
        settings.put(BaseConfiguration.GZIP_RESPONSE_ACTIVE, "false");
        ConfigurationEvent.send(settings);
        AgentImplementationHook.setTransit(null);
    }

    private static Object proxy(Class<?> type, final Map<String, Object> answers) {
        return Proxy.newProxyInstance(FusionReactorRequestHandlerTest.class.getClassLoader(), new Class<?>[] {type},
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

    @Test
    public void configurationEventWithGzipOnReachesTheHandlerAndRequestsAreTracked() throws Exception {
        Transit transit = new Transit();
        AgentImplementationHook.setTransit(transit);

        // What the core sends for a reactor.conf with tracking, the request log and compression on; the
        // conf names no gzip.response.typelist.meaning, so the handler keeps its default (exclude).
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, "true");
        settings.put(BaseConfiguration.REQUEST_LOGGING, "true");
        settings.put(BaseConfiguration.GZIP_RESPONSE_ACTIVE, "true");
        settings.put("gzip.response.typelist.count", "0");
        settings.put("gzip.response.urllist.count", "0");
        ConfigurationEvent.send(settings);

        BaseConfiguration config = Configuration.getConfiguration();
        assertFalse(config.isDefaultConfiguration());
        assertTrue(BaseConfiguration.cachedIsActive());
        assertTrue(config.isRequestLoggingActive());
        assertTrue(config.isGzipResponseActive());
        assertEquals(BaseConfiguration.gzipEXLCUDE, config.getGzipMeaningOfList());

        Map<String, Object> requestAnswers = new HashMap<String, Object>();
        requestAnswers.put("getRequestURI", "/shop/cart");
        requestAnswers.put("getRequestURL", new StringBuffer("http://127.0.0.1:8080/shop/cart"));
        requestAnswers.put("getServletPath", "/shop/cart");
        requestAnswers.put("getMethod", "GET");
        requestAnswers.put("getRemoteAddr", "127.0.0.1");
        Map<String, Object> responseAnswers = new HashMap<String, Object>();
        responseAnswers.put("getCharacterEncoding", "ISO-8859-1");

        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();
        new FusionReactorRequestHandler().handle((HttpServletRequest) proxy(HttpServletRequest.class, requestAnswers),
            (HttpServletResponse) proxy(HttpServletResponse.class, responseAnswers), new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) {
                    ranIn.add(AgentImplementationHook.getTransit().getActiveTransaction());
                    ((HttpServletResponse) response).setStatus(200);
                }
            });

        FusionRequest web = (FusionRequest) ranIn.get(0);
        assertEquals("WebRequest", web.getFlavor());
        assertEquals("http://127.0.0.1:8080/shop/cart", web.getUrl());
        assertTrue(web.isFinished());
        assertEquals(200, web.getStatusCode());
        assertNull(transit.getActiveTransaction());
    }
}
