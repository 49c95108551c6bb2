package com.valbevan.fusionreactor.plugins.metrics.impl;

import static org.junit.Assert.assertEquals;
import static com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport.proxy;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.agent.pointcuts.httpclient.AHttpClientTrackingUtil;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorRequestHandler;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountLog;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

/**
 * Hit counts from the program's own transactions: the hit count service, bound as a closed-transaction listener of
 * the transit (as TransitComponent binds it), counts a web request run through the agent's request handler and the
 * queries and the external call made inside it, as the JDBC wrapper and the HTTP client tracking build them.
 */
public class HitCountListenerTest {

    private static final long HOUR = 3600000L;

    @After
    public void withdrawTransit() {
        J2eeTestSupport.configureActive("false");
        AgentImplementationHook.setTransit(null);
    }

    private static void query(String sql) throws Exception {
        JDBCMetricHolder metric = new JDBCMetricHolder("orders-db");
        metric.setInternalProperty("__txn_dsn", "orders-db");
        metric.setSQLParseResult(SQLParser.parseSql(sql, null));
        metric.close();
    }

    @Test
    public void requestsQueriesAndExternalCallsAreCounted() throws Exception {
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("getIntValue", 100);
        conf.put("getStringValue", "unnamed");
        HitCountService counts = new HitCountService(proxy(IConfiguration.class, conf), proxy(IHitCountLog.class,
            new HashMap<String, Object>()));
        Transit transit = new Transit();
        AgentImplementationHook.setTransit(transit);
        transit.addClosedListener(counts);
        J2eeTestSupport.configureActive("true");

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("getMethod", "GET");
        request.put("getRequestURI", "/shop/cart");
        request.put("getServletPath", "/shop/cart");
        request.put("getRequestURL", new StringBuffer("http://127.0.0.1/shop/cart"));
        request.put("getRemoteAddr", "127.0.0.1");
        HttpServletResponse response = proxy(HttpServletResponse.class, Collections.<String, Object>singletonMap(
            "getCharacterEncoding", "ISO-8859-1"));
        for (int i = 0; i < 2; i++) {
            new FusionReactorRequestHandler().handle(proxy(HttpServletRequest.class, request), response, (javax.servlet.FilterChain) (req, res) -> {
                try {
                    query("select * from orders where id = 1");
                    query("update stock set n = n - 1");
                    TrackedTransaction call = new TrackedTransaction("HttpClient", true, true);
                    AHttpClientTrackingUtil.deconstructURI("payments.local", "http", new URI("http://payments.local/charge"),
                        "POST", call);
                    call.close();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }

        Map<String, List<HitCount>> apps = counts.getAppHitCounts(HOUR);
        assertEquals(apps.toString(), 1, apps.size());
        List<HitCount> web = apps.values().iterator().next();
        assertEquals(1, web.size());
        assertEquals(2L, web.get(0).getCount());

        Map<String, Long> tables = new HashMap<String, Long>();
        for (HitCount count : counts.getDbHitCounts(HOUR).get("orders-db")) {
            tables.put(count.getHit().getTarget(), count.getCount());
        }
        assertEquals("{orders=2, stock=2}", new java.util.TreeMap<String, Long>(tables).toString());
        List<HitCount> external = counts.getExternalHitCounts(HOUR).get("HttpClient:payments.local");
        assertEquals(2L, external.get(0).getCount());
        assertEquals("http://payments.local/charge", external.get(0).getHit().getTarget());
    }
}
