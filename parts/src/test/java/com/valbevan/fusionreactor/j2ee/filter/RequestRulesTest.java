package com.valbevan.fusionreactor.j2ee.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.J2eeTestSupport;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.softkill.FusionReactorSoftKillError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the agent-side (javax) request handler applies to each request: which answers count as errors
 * (request.statuscode.inclusions / exclusions), which requests are tracked (the watchlist) and which exceptions are
 * ignored (transaction.exception.exclusions / unwrap), the name the web transaction gets, and the soft-kill response
 * stream the handler wraps the application's response in.
 */
public class RequestRulesTest {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private static void configure(String... keysAndValues) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put(BaseConfiguration.ACTIVE, "true");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        J2eeTestSupport.configure(settings);
    }

    @Before
    public void publishTransit() {
        AgentImplementationHook.setTransit(new Transit());
    }

    @After
    public void restoreDefaults() {
        configure(BaseConfiguration.ACTIVE, "false",
            BaseConfiguration.STATUS_CODE_INCLUSIONS, "500-599", BaseConfiguration.STATUS_CODE_EXCLUSIONS, "",
            BaseConfiguration.EXCEPTION_EXCLUSIONS, "", BaseConfiguration.UNWRAP_EXCEPTIONS, "",
            "reactor.watchlist.count", "0", "reactor.watchlist.meaning", "EXCLUDE",
            BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION, "Disabled");
        AgentImplementationHook.setTransit(null);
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
     * A container request for the path; attributes are kept, "param.NAME" entries answer getParameter.
     */
    private static HttpServletRequest request(final String uri, final String... attributeNamesAndValues) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        for (int i = 0; i < attributeNamesAndValues.length; i += 2) {
            attributes.put(attributeNamesAndValues[i], attributeNamesAndValues[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(RequestRulesTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("getAttribute")) {
                        return attributes.get(args[0]);
                    }
                    if (name.equals("setAttribute")) {
                        attributes.put((String) args[0], args[1]);
                    }
                    if (name.equals("getParameter")) {
                        return attributes.get("param." + args[0]);
                    }
                    if (name.equals("getRequestURI") || name.equals("getServletPath")) {
                        return uri;
                    }
                    if (name.equals("getRequestURL")) {
                        return new StringBuffer("http://127.0.0.1:8080" + uri);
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

    /**
     * A container response whose body goes to {@link #body}.
     */
    private HttpServletResponse response() {
        final ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getOutputStream")) {
                        return out;
                    }
                    if (method.getName().equals("getCharacterEncoding")) {
                        return "ISO-8859-1";
                    }
                    return defaultValue(method.getReturnType());
                }
            });
    }

    private static FusionRequest active() {
        return (FusionRequest) AgentImplementationHook.getTransit().getActiveTransaction();
    }

    /**
     * Runs a request whose application answers with the status (sendError with a message when one is given) and
     * returns the web transaction it ran in, or null when it ran untracked.
     */
    private FusionRequest answer(String uri, final int status, final String message) throws Exception {
        final AtomicReference<FusionRequest> ranIn = new AtomicReference<FusionRequest>();
        new FusionReactorRequestHandler().handle(request(uri), response(), new FilterChain() {
            public void doFilter(ServletRequest request, ServletResponse response) throws IOException {
                ranIn.set(active());
                if (message == null) {
                    ((HttpServletResponse) response).setStatus(status);
                } else {
                    ((HttpServletResponse) response).sendError(status, message);
                }
            }
        });
        return ranIn.get();
    }

    private FusionRequest answer(int status) throws Exception {
        FusionRequest web = answer("/shop", status, null);
        assertEquals(status, web.getStatusCode());
        return web;
    }

    private FusionRequest throwing(final Throwable failure) throws Exception {
        final AtomicReference<FusionRequest> ranIn = new AtomicReference<FusionRequest>();
        try {
            new FusionReactorRequestHandler().handle(request("/pay"), response(), new FilterChain() {
                public void doFilter(ServletRequest request, ServletResponse response) throws ServletException {
                    ranIn.set(active());
                    throw (ServletException) failure;
                }
            });
        } catch (ServletException reachedTheContainer) {
            assertSame(failure, reachedTheContainer);
        }
        assertEquals(500, ranIn.get().getStatusCode());
        return ranIn.get();
    }

    @Test
    public void statusCodeRulesDecideWhichAnswersAreErrors() throws Exception {
        configure();
        assertTrue("by default 500-599 are errors", answer(503).isInError());
        assertFalse(answer(404).isInError());

        configure(BaseConfiguration.STATUS_CODE_INCLUSIONS, "400-599",
            BaseConfiguration.STATUS_CODE_EXCLUSIONS, "404,501-502,abc, 410,-5");
        assertFalse("a single excluded value", answer(404).isInError());
        assertFalse("an excluded range", answer(502).isInError());
        assertTrue(answer(403).isInError());
        assertTrue(answer(500).isInError());
        assertTrue("malformed entries (' 410') are dropped, not applied", answer(410).isInError());
        assertFalse("outside the inclusions", answer(302).isInError());
        configure(BaseConfiguration.STATUS_CODE_INCLUSIONS, "403,500-599");
        assertTrue("each listed inclusion counts", answer(403).isInError());
        assertTrue(answer(503).isInError());

        FusionRequest excluded = answer("/shop/missing", 404, "no such item");
        assertEquals("the excluded answer is still tracked", 404, excluded.getStatusCode());
        assertEquals(404, excluded.getPropertyUnsafe("/ErrorResponse/Status"));
        assertNull("an excluded status keeps no message", excluded.getPropertyUnsafe("/ErrorResponse/Message"));
        assertFalse(excluded.isInError());
        FusionRequest forbidden = answer("/shop/admin", 403, "forbidden");
        assertEquals("forbidden", forbidden.getPropertyUnsafe("/ErrorResponse/Message"));
        assertTrue(forbidden.isInError());
    }

    @Test
    public void exclusionRulesLeaveRequestsUntrackedAndExceptionsUncounted() throws Exception {
        configure("reactor.watchlist.count", "2", "reactor.watchlist.meaning", "EXCLUDE",
            "reactor.watchlist.0.string", "/health",
            "reactor.watchlist.1.regex", "true", "reactor.watchlist.1.string", "/static/.*");
        assertNull("an excluded URL runs untracked", answer("/health", 200, null));
        assertNull(answer("/static/app.js", 200, null));
        assertNotNull("plain rules match the whole path", answer("/health/db", 200, null));
        assertNotNull(answer("/shop", 200, null));

        configure("reactor.watchlist.count", "2", "reactor.watchlist.meaning", "INCLUDE",
            "reactor.watchlist.0.string", "/shop", "reactor.watchlist.1.regex", "true", "reactor.watchlist.1.string", "[");
        assertNotNull("an include list tracks only what it names", answer("/shop", 200, null));
        assertNull(answer("/other", 200, null));
        configure("reactor.watchlist.count", "0", "reactor.watchlist.meaning", "EXCLUDE");

        IOException cause = new IOException("client went away");
        configure(BaseConfiguration.EXCEPTION_EXCLUSIONS, "java.io.IOException");
        FusionRequest wrapped = throwing(new ServletException("pay failed", cause));
        assertTrue("a cause is not looked at unless its wrapper is unwrapped", wrapped.isInError());

        configure(BaseConfiguration.UNWRAP_EXCEPTIONS, "javax.servlet.ServletException");
        FusionRequest unwrapped = throwing(new ServletException("pay failed", cause));
        assertNull("an excluded exception is not recorded", unwrapped.getTrappedThrowable());
        assertFalse("nor is its 500 an error", unwrapped.isInError());

        configure(BaseConfiguration.EXCEPTION_EXCLUSIONS, "javax.servlet.*", BaseConfiguration.UNWRAP_EXCEPTIONS, "");
        assertFalse("a trailing * matches by prefix", throwing(new ServletException("pay failed")).isInError());
    }

    /**
     * A servlet the naming pointcut sees on entry to service: it hands itself to the handler's setNames.
     */
    private static class NamedServlet implements Servlet {
        final AtomicReference<FusionRequest> ranIn = new AtomicReference<FusionRequest>();
        private final String initParameter;

        NamedServlet(String initParameter) {
            this.initParameter = initParameter;
        }

        public ServletConfig getServletConfig() {
            final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getContextPath") ? "" : defaultValue(method.getReturnType());
                    }
                });
            return (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletConfig.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getServletContext")) {
                            return context;
                        }
                        if (method.getName().equals("getInitParameter") && args[0].equals(FusionReactorRequestHandler.FR_TRANSACTION_NAME)) {
                            return initParameter;
                        }
                        return defaultValue(method.getReturnType());
                    }
                });
        }

        public void service(ServletRequest request, ServletResponse response) throws IOException {
            try {
                new FusionReactorRequestHandler().setNames(request, response, this);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            ranIn.set(active());
        }

        public void init(ServletConfig config) {
        }

        public String getServletInfo() {
            return null;
        }

        public void destroy() {
        }
    }

    /**
     * A compiled JSP: its class name ends in _jsp.
     */
    private static class Cart_jsp extends NamedServlet {
        Cart_jsp(String initParameter) {
            super(initParameter);
        }
    }

    private String name(NamedServlet servlet, HttpServletRequest request) throws Exception {
        new FusionReactorRequestHandler().handle(request, response(), servlet);
        return servlet.ranIn.get().getTransactionName().getName();
    }

    @Test
    public void transactionNameComesFromTheStrongestSource() throws Exception {
        configure();
        String attribute = FusionReactorRequestHandler.FR_TRANSACTION_NAME;
        assertEquals("Checkout", name(new NamedServlet("Checkout"), request("/shop/pay")));
        assertEquals("a request attribute outranks the init parameter",
            "CartFromAttribute", name(new NamedServlet("Checkout"), request("/shop/pay", attribute, "CartFromAttribute")));
        assertEquals("a JSP is named after its class", Cart_jsp.class.getName(), name(new Cart_jsp("Checkout"), request("/cart.jsp")));
        assertEquals("Ungrouped", name(new NamedServlet(null), request("/shop/pay")));

        configure(BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION, "URL",
            BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_OFFSET, "2");
        assertEquals("the user-defined URL segment outranks the servlet's names",
            "cart", name(new NamedServlet("Checkout"), request("/shop/cart/view", attribute, "CartFromAttribute")));
        assertEquals("too short a path keeps the servlet's name", "Checkout", name(new NamedServlet("Checkout"), request("/shop")));

        configure(BaseConfiguration.USER_DEFINED_TRANSACTION_OPTION, "Parameter",
            BaseConfiguration.USER_DEFINED_TRANSACTION_ID_NAME, "page", BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL, "false");
        assertEquals("orders", name(new NamedServlet("Checkout"), request("/index", "param.page", "orders")));

        configure(BaseConfiguration.USER_DEFINED_TRANSACTION_ID_SES_URL, "true");
        assertEquals("in an SES URL the segment after the name", "reports", name(new NamedServlet("Checkout"), request("/action/page/reports/7")));
    }

    @Test
    public void softKilledResponseStopsTheRequestOnItsNextWrite() throws Exception {
        configure();
        final CountDownLatch wrote = new CountDownLatch(1);
        final AtomicReference<Throwable> ended = new AtomicReference<Throwable>();
        final NamedServlet slow = new NamedServlet(null) {
            public void service(ServletRequest request, ServletResponse response) throws IOException {
                ranIn.set(active());
                PrintWriter writer = response.getWriter();
                writer.print("first ");
                writer.flush();
                wrote.countDown();
                long deadline = System.currentTimeMillis() + 10000;
                try {
                    while (System.currentTimeMillis() < deadline) {
                        writer.print("more ");
                        writer.flush();
                        Thread.sleep(5);
                    }
                } catch (Error e) {
                    ended.set(e);
                    throw e;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        };
        Thread requestThread = new Thread() {
            public void run() {
                try {
                    new FusionReactorRequestHandler().handle(request("/report"), response(), slow);
                } catch (Exception e) {
                    ended.compareAndSet(null, e);
                }
            }
        };
        requestThread.start();
        assertTrue(wrote.await(10, TimeUnit.SECONDS));
        FusionRequest web = slow.ranIn.get();

        assertTrue("the request ended while soft killed", web.stopSoft());
        requestThread.join(10000);
        assertTrue(String.valueOf(ended.get()), ended.get() instanceof FusionReactorSoftKillError);
        assertTrue(web.getSoftKillExceptionTriggered());
        assertTrue(web.isFinished());
        assertFalse(web.getSoftKillActive());
        assertTrue(body.toString("ISO-8859-1"), body.toString("ISO-8859-1").startsWith("first more "));
    }
}
