package com.valbevan.fusionreactor.filter;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.crashprotection.CrashProtectionQueue2;
import com.valbevan.fusionreactor.crashprotection.RequestQuantityCrashProtection;
import com.valbevan.fusionreactor.crashprotection.SingleCrashProtection;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The request quantity protection (crashprotection.requests=1) with one request running: the next
 * request is rejected (ABORT) or times out in the queue (QUEUE), and the record kept of it still
 * shows that request after the container has reused its request object for the next one.
 */
public class FusionReactorCoreFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration savedConfiguration;
    private BundleContext savedContext;
    private final String[] query = { "id=1" };

    @Before
    public void startCore() throws Exception {
        Properties p = new Properties();
        p.setProperty("version", "4");
        p.setProperty("name", "test");
        p.setProperty("enterprise.monitor", "false");
        p.setProperty("logpath", tmp.newFolder("log").getPath());
        p.setProperty("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
        savedConfiguration = FusionReactor.configuration;
        savedContext = FusionReactor.bundleContext;
        FusionReactor.configuration = new Configuration(p, new File(tmp.getRoot(), "reactor.conf"));
        FusionReactor.bundleContext = CoreTestSupport.bundleContext(new HashMap<String, Object>());
        CoreTestSupport.bindFilterLog(new FusionLoggerService());
        FusionReactor.cpRequestLimit = 1;
        HttpServletRequest running = container(HttpServletRequest.class);
        FusionRequest fr = new FusionRequest(running, new FusionReactorServletReponseProxy(container(HttpServletResponse.class)),
                CPTrackingFlags.getCPTrackingFlagsForRequest(running));
        FusionReactor.addRequest(fr);
    }

    @After
    public void stopCore() {
        CoreTestSupport.clearRequestTracking();
        CoreTestSupport.bindFilterLog(null);
        FusionReactor.cpRequestLimit = 0;
        FusionReactor.cpRequestLimit_SurvivalStrategy = 0;
        FusionReactor.cpq = null;
        FusionReactor.configuration = savedConfiguration;
        FusionReactor.bundleContext = savedContext;
    }

    @Test
    public void rejectedRequestKeepsItsOwnQuery() throws Exception {
        FusionReactor.cpRequestLimit_SurvivalStrategy = 0; // ABORT
        assertEquals("id=1", queryRecordedAfterReuse());
    }

    @Test
    public void requestExpiredFromQueueKeepsItsOwnQuery() throws Exception {
        FusionReactor.cpRequestLimit_SurvivalStrategy = 1; // QUEUE, crashprotection.queue_timeout=1
        FusionReactor.cpq = new CrashProtectionQueue2(new SingleCrashProtection[] { new RequestQuantityCrashProtection() }, 1);
        assertEquals("id=1", queryRecordedAfterReuse());
    }

    /** Filters a request for ?id=1, then the container reuses its request for ?id=2. */
    private String queryRecordedAfterReuse() throws Exception {
        Method m = FusionReactorCoreFilter.class.getDeclaredMethod("doHttpServletRequest", HttpServletRequest.class,
                HttpServletResponse.class, FilterChain.class);
        m.setAccessible(true);
        m.invoke(new FusionReactorCoreFilter(), container(HttpServletRequest.class), container(HttpServletResponse.class), null);
        query[0] = "id=2";
        FusionRequest rejected = (FusionRequest) FusionReactor.quantityCrashes.get(0);
        return rejected.getServletRequest().getQueryString();
    }

    /** The container's request (GET /app/page from loopback, with the current query) or response. */
    private <T> T container(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                if (name.equals("getQueryString")) {
                    return query[0];
                } else if (name.equals("getRequestURL")) {
                    return new StringBuffer("http://127.0.0.1/app/page");
                } else if (name.equals("getRequestURI") || name.equals("getServletPath")) {
                    return "/app/page";
                } else if (name.equals("getMethod")) {
                    return "GET";
                } else if (name.equals("getCharacterEncoding")) {
                    return "ISO-8859-1";
                } else if (name.equals("getOutputStream")) {
                    return new ServletOutputStream() {
                        public void write(int b) {
                        }

                        public boolean isReady() {
                            return true;
                        }

                        public void setWriteListener(WriteListener listener) {
                        }
                    };
                } else if (returns == Enumeration.class) {
                    return Collections.enumeration(Collections.emptyList());
                } else if (returns == boolean.class) {
                    return Boolean.FALSE;
                } else if (returns == int.class) {
                    return 0;
                } else if (returns == long.class) {
                    return 0L;
                } else if (name.equals("getParameterMap")) {
                    return new HashMap<String, String[]>();
                }
                return null;
            }
        }));
    }
}
