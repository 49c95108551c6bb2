package com.valbevan.fusionreactor.j2ee.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletRequestProxy;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The web request path on the agent side: the request handler the woven filter chains and servlets call runs each
 * request as a WebRequest transaction around the rest of the chain.
 */
public class FusionReactorRequestHandlerTest {

    private Transit transit;
    private final List<String> responseCalls = new ArrayList<String>();

    private static void configure(String active, String j2eeActive) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, active);
        settings.put(BaseConfiguration.J2EE_ACTIVE, j2eeActive);
        J2eeTestSupport.configure(settings);
    }

    @Before
    public void publishTransit() {
        transit = new Transit();
        AgentImplementationHook.setTransit(transit);
    }

    @After
    public void withdrawTransitAndTracking() {
        configure("false", "false");
        AgentImplementationHook.setTransit(null);
    }

    private HttpServletRequest request(final String uri, final String query) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getAttribute")) {
                        return attributes.get(args[0]);
                    }
                    if (name.equals("setAttribute")) {
                        attributes.put((String) args[0], args[1]);
                    }
                    if (name.equals("getRequestURI")) {
                        return uri;
                    }
                    if (name.equals("getRequestURL")) {
                        return new StringBuffer("http://127.0.0.1:8080" + uri);
                    }
                    if (name.equals("getServletPath")) {
                        return uri;
                    }
                    if (name.equals("getQueryString")) {
                        return query;
                    }
                    if (name.equals("getMethod")) {
                        return "GET";
                    }
                    if (name.equals("getRemoteAddr")) {
                        return "127.0.0.1";
                    }
                    return defaultValue(method.getReturnType());
                }
            });
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("setStatus") || method.getName().equals("sendError")) {
                        responseCalls.add(method.getName() + " " + args[0]);
                    }
                    if (method.getName().equals("getCharacterEncoding")) {
                        return "ISO-8859-1";
                    }
                    return defaultValue(method.getReturnType());
                }
            });
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        return type == Enumeration.class ? Collections.emptyEnumeration() : null;
    }

    /**
     * The rest of the chain: it records the transaction it runs in and answers with the given status.
     */
    private static class Chain implements FilterChain {
        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();
        final List<ServletRequest> requests = new ArrayList<ServletRequest>();
        private final int status;

        Chain(int status) {
            this.status = status;
        }

        public void doFilter(ServletRequest request, ServletResponse response) {
            requests.add(request);
            ranIn.add(AgentImplementationHook.getTransit().getActiveTransaction());
            ((HttpServletResponse) response).setStatus(status);
        }
    }

    @Test
    public void requestRunsAsAWebRequestTransactionAroundTheChain() throws Exception {
        configure("true", "false");
        Chain chain = new Chain(201);
        HttpServletRequest request = request("/shop/cart", "item=7");

        new FusionReactorRequestHandler().handle(request, response(), chain);

        assertEquals(1, chain.ranIn.size());
        FusionRequest web = (FusionRequest) chain.ranIn.get(0);
        assertEquals("WebRequest", web.getFlavor());
        assertEquals("GET", web.getSubFlavour());
        assertEquals("http://127.0.0.1:8080/shop/cart", web.getUrl());
        assertEquals("item=7", web.getQueryString());
        assertTrue("the chain gets the agent's request proxy",
            chain.requests.get(0) instanceof FusionReactorServletRequestProxy);

        assertTrue(web.isFinished());
        assertEquals(201, web.getStatusCode());
        assertEquals("setStatus 201", responseCalls.get(responseCalls.size() - 1));
        assertSame(web, transit.query("WebRequest", ITransit.QUERY_HISTORICAL).get(0));
        assertNull(transit.getActiveTransaction());
    }

    @Test
    public void failingChainIsRecordedAs500AndTheExceptionReachesTheContainer() throws Exception {
        configure("true", "false");
        final ServletException failure = new ServletException("cart service down");
        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();
        try {
            new FusionReactorRequestHandler().handle(request("/shop/cart", null), response(), new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) throws ServletException {
                    ranIn.add(AgentImplementationHook.getTransit().getActiveTransaction());
                    throw failure;
                }
            });
            fail("the application's exception must reach the container");
        } catch (ServletException e) {
            assertSame(failure, e);
        }
        FusionRequest web = (FusionRequest) ranIn.get(0);
        assertTrue(web.isFinished());
        assertSame(failure, web.getTrappedThrowable());
        assertTrue(web.isInError());
        assertEquals(500, web.getStatusCode());
    }

    @Test
    public void ioErrorOfTheChainReachesTheContainer() throws Exception {
        configure("true", "false");
        final IOException failure = new IOException("client went away");
        final List<BaseTransaction> ranIn = new ArrayList<BaseTransaction>();
        try {
            new FusionReactorRequestHandler().handle(request("/shop/cart", null), response(), new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) throws IOException {
                    ranIn.add(AgentImplementationHook.getTransit().getActiveTransaction());
                    throw failure;
                }
            });
            fail("the application's I/O error must reach the container");
        } catch (IOException e) {
            assertSame(failure, e);
        }
        assertTrue(((FusionRequest) ranIn.get(0)).isFinished());
    }

    @Test
    public void untrackedWhenInactiveAndAdminPathsAreNotPassedOn() throws Exception {
        configure("false", "false");
        Chain chain = new Chain(200);
        HttpServletRequest request = request("/shop/cart", null);
        new FusionReactorRequestHandler().handle(request, response(), chain);
        assertSame("inactive, the original request goes on untracked", request, chain.requests.get(0));
        assertNull(chain.ranIn.get(0));

        configure("true", "false");
        responseCalls.clear();
        Chain admin = new Chain(200);
        new FusionReactorRequestHandler().handle(request("/fusionreactor/index.html", null), response(), admin);
        assertTrue("the agent's own pages never reach the application", admin.requests.isEmpty());
        assertEquals("[sendError 404]", responseCalls.toString());
        assertTrue(transit.query("WebRequest", ITransit.QUERY_HISTORICAL).isEmpty());
    }
}
