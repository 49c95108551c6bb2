package com.valbevan.fusionreactor.j2ee.jakarta.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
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

    @After
    public void withdrawTransitAndTracking() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, "false");
        settings.put(BaseConfiguration.GZIP_RESPONSE_ACTIVE, "false");
        JakartaRequests.configure(settings);
        AgentImplementationHook.setTransit(null);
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
        JakartaRequests.configure(settings);

        BaseConfiguration config = Configuration.getConfiguration();
        assertFalse(config.isDefaultConfiguration());
        assertTrue(BaseConfiguration.cachedIsActive());
        assertTrue(config.isRequestLoggingActive());
        assertTrue(config.isGzipResponseActive());
        assertEquals(BaseConfiguration.gzipEXLCUDE, config.getGzipMeaningOfList());

        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();
        JakartaRequests.get("/shop/cart", new FilterChain() {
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
