package com.valbevan.fusionreactor.plugin.ui.extendables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.osgi.PageTracker;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.pages.Login;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages.CpuSnapshotListPage;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * A framework-built page served through the core's page dispatch, as the web server hands a request to
 * {@link PageTracker#getResponse(HttpServletRequestProxy)}: the page tracker and the pages are bound and activated
 * as the component runtime does, register in a service registry, and the tracker finds a page by its id, user and
 * licence requirement. The licence service answers as the program's stand-in does (unlicensed).
 */
public class PageDispatchTest {

    private final Registry registry = new Registry();
    private PageTracker tracker;
    private Configuration before;

    @After
    public void deactivate() throws Exception {
        if (tracker != null) {
            scr(tracker, "deactivate", ComponentContext.class, null);
        }
        ConfigurationService.unregister();
        FusionReactor.configuration = before;
    }

    @Test
    public void servesTheLoginPageAndKeepsLicensedPagesBehindTheLicenceCheck() throws Exception {
        IUserManager users = PageHarness.proxy(IUserManager.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if ("getAllUsernames".equals(name)) {
                    return new String[] {"observer", "admin"};
                }
                return "getUser".equals(name) ? PageHarness.proxy(IUser.class, new PageHarness.Handler()) : null;
            }
        });
        IODLicenseService unlicensed = PageHarness.proxy(IODLicenseService.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if ("getPlatformType".equals(name)) {
                    return EPlatformType.UnLicensed;
                }
                return "getInfo".equals(name) ? EPlatformType.UnLicensed.getFriendlyName() : null;
            }
        });
        // the core's running configuration and its service
        Properties settings = new Properties();
        settings.setProperty("j2ee.path", "/fusionreactor/");
        settings.setProperty("j2ee.command_suffix", ".cfm");
        settings.setProperty("enterprise.monitor", "false");
        before = FusionReactor.configuration;
        FusionReactor.configuration = new Configuration(settings, null);
        Map<String, Object> core = new HashMap<String, Object>();
        ConfigurationService.register(CoreTestSupport.bundleContext(core));
        IConfiguration configuration = (IConfiguration) core.get(IConfiguration.class.getName());

        // the core's page tracker, as the component runtime binds and activates it
        tracker = new PageTracker();
        scr(tracker, "bindUserManager", IUserManager.class, users);
        scr(tracker, "bindVersion", IVersion.class, PageHarness.proxy(IVersion.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getVersion".equals(name) ? "test-version" : null;
            }
        }));
        scr(tracker, "bindHtmlProvider", IHTMLProvider.class, PageHarness.proxy(IHTMLProvider.class, new PageHarness.Handler()));
        scr(tracker, "bindLogger", LogService.class, PageHarness.proxy(LogService.class, new PageHarness.Handler()));
        scr(tracker, "bindFrLogger", IFusionLoggerService.class, PageHarness.proxy(IFusionLoggerService.class, new PageHarness.Handler()));
        scr(tracker, "bindConfiguration", IConfiguration.class, configuration);
        scr(tracker, "bindIODLicenseService", IODLicenseService.class, unlicensed);
        scr(tracker, "activate", ComponentContext.class, registry.componentContext());

        // the core's login page and a plugin page (CPU snapshots of this JVM), registered by their bundles
        Login login = new Login();
        scr(login, "bindOdl", IODLicenseService.class, unlicensed);
        scr(login, "bindConfiguration", IConfiguration.class, configuration);
        scr(login, "bindUserManager", IUserManager.class, users);
        scr(login, "activate", ComponentContext.class, registry.componentContext());
        CpuSnapshotListPage snapshots = new CpuSnapshotListPage();
        scr(snapshots, "bindCpuSampler", com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ICpuSampler.class, new CpuSampler());
        scr(snapshots, "bindConfigFile", ICpuSamplerConfig.class, PageHarness.proxy(ICpuSamplerConfig.class, new PageHarness.Handler()));
        scr(snapshots, "activate", ComponentContext.class, registry.componentContext());

        Response page = PageTracker.getResponse(request("login", "text/html,application/xhtml+xml", "/fusionreactor/?p=cpuSamplerSnapshots&x=\"<b>\""));
        assertEquals("200 OK", page.status);
        String html = body(page);
        assertEquals(html, "text/html; charset=UTF-8", page.mimeType);
        assertEquals("no-cache, no-store, must-revalidate", page.header.getProperty("Cache-Control"));
        assertEquals("test-version", page.header.getProperty("FusionReactor-Version"));
        assertTrue(html, html.startsWith("<!DOCTYPE html>"));
        assertTrue(html, html.contains("<div class=\"section custom \" id=\"login\">"));
        assertTrue(html, html.contains("<tr><th>users</th><td>[&quot;admin&quot;,&quot;observer&quot;]</td></tr>"));
        assertTrue(html, html.contains("<tr><th>licence</th><td>" + EPlatformType.UnLicensed.getFriendlyName() + "</td></tr>"));
        // the browser's referer is data, escaped in the page
        assertTrue(html, html.contains("<td>/fusionreactor/?p=cpuSamplerSnapshots&amp;x=&quot;&lt;b&gt;&quot;</td>"));

        Map json = (Map) SerializeJson.deSerializeJson(body(PageTracker.getResponse(request("login", null, null))));
        assertEquals("login", json.get("id"));

        // the plugin page needs a licence: while unlicensed the dispatch answers that there is no such page
        Response refused = PageTracker.getResponse(request("cpuSamplerSnapshots", "text/html", null));
        assertEquals("application/json", refused.mimeType);
        String notFound = body(refused);
        assertEquals("notfound", ((Map) SerializeJson.deSerializeJson(notFound)).get("id"));
        assertFalse(notFound, notFound.contains("CPU Snapshots"));
    }

    /** A GET of the reactor command with the given page id from a browser on loopback. */
    private static HttpServletRequestProxy request(String page, String accept, String referer) {
        final Map<String, String[]> parameters = Collections.singletonMap("p", new String[] {page});
        final Map<String, String> headers = new HashMap<String, String>();
        if (accept != null) {
            headers.put("Accept", accept);
        }
        if (referer != null) {
            headers.put("referer", referer);
        }
        return new HttpServletRequestProxy(PageHarness.proxy(HttpServletRequest.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if ("getRequestURI".equals(name)) {
                    return "/fusionreactor/reactor";
                }
                if ("getMethod".equals(name)) {
                    return "GET";
                }
                if ("getRemoteAddr".equals(name)) {
                    return "127.0.0.1";
                }
                if ("getParameterMap".equals(name)) {
                    return parameters;
                }
                if ("getParameter".equals(name)) {
                    String[] values = parameters.get(args[0]);
                    return values == null ? null : values[0];
                }
                if ("getHeaderNames".equals(name)) {
                    return Collections.enumeration(headers.keySet());
                }
                return "getHeader".equals(name) ? headers.get(args[0]) : null;
            }
        }));
    }

    private static String body(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = response.data.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Calls a component's bind or activate method, by name, as the component runtime does. */
    private static void scr(Object component, String method, Class<?> type, Object argument) throws Exception {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(method, type);
                m.setAccessible(true);
                m.invoke(component, argument);
                return;
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Test support: the service registry of the framework, for the calls the components and the service tracker
     * make (register, look up, get, listen with a filter).
     */
    private static final class Registry {
        private final List<ServiceReference> references = new ArrayList<ServiceReference>();
        private final Map<ServiceReference, Object> services = new HashMap<ServiceReference, Object>();
        private final Map<ServiceListener, Filter> listeners = new HashMap<ServiceListener, Filter>();
        private long nextId = 1;

        ComponentContext componentContext() {
            final BundleContext bundleContext = PageHarness.proxy(BundleContext.class, new PageHarness.Handler() {
                protected Object call(String name, Object[] args) {
                    try {
                        return answer(name, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            return PageHarness.proxy(ComponentContext.class, new PageHarness.Handler() {
                protected Object call(String name, Object[] args) {
                    return "getBundleContext".equals(name) ? bundleContext : null;
                }
            });
        }

        @SuppressWarnings("unchecked")
        private synchronized Object answer(String name, Object[] args) throws Exception {
            if ("createFilter".equals(name)) {
                return FrameworkUtil.createFilter((String) args[0]);
            }
            if ("addServiceListener".equals(name)) {
                listeners.put((ServiceListener) args[0], args.length > 1 && args[1] != null
                        ? FrameworkUtil.createFilter((String) args[1]) : null);
                return null;
            }
            if ("removeServiceListener".equals(name)) {
                listeners.remove(args[0]);
                return null;
            }
            if ("registerService".equals(name)) {
                return register(args[0] instanceof String[] ? (String[]) args[0] : new String[] {(String) args[0]},
                        args[1], (Dictionary<String, Object>) args[2]);
            }
            if ("getServiceReferences".equals(name) || "getAllServiceReferences".equals(name)) {
                List<ServiceReference> found = new ArrayList<ServiceReference>();
                for (ServiceReference reference : references) {
                    if (java.util.Arrays.asList((String[]) reference.getProperty(Constants.OBJECTCLASS)).contains(args[0])) {
                        found.add(reference);
                    }
                }
                return found.isEmpty() ? null : found.toArray(new ServiceReference[found.size()]);
            }
            if ("getService".equals(name)) {
                return services.get(args[0]);
            }
            return "ungetService".equals(name) ? Boolean.TRUE : null;
        }

        private ServiceRegistration register(String[] classes, Object service, Dictionary<String, Object> properties) {
            final Hashtable<String, Object> props = new Hashtable<String, Object>();
            for (java.util.Enumeration<String> keys = properties == null ? null : properties.keys();
                 keys != null && keys.hasMoreElements(); ) {
                String key = keys.nextElement();
                props.put(key, properties.get(key));
            }
            final long id = nextId++;
            props.put(Constants.OBJECTCLASS, classes);
            props.put(Constants.SERVICE_ID, id);
            final ServiceReference reference = PageHarness.proxy(ServiceReference.class, new PageHarness.Handler() {
                protected Object call(String name, Object[] args) {
                    if ("getProperty".equals(name)) {
                        return props.get(args[0]);
                    }
                    if ("getPropertyKeys".equals(name)) {
                        return props.keySet().toArray(new String[0]);
                    }
                    if ("compareTo".equals(name)) {
                        // equal ranking: the older service ranks higher
                        return Long.compare((Long) ((ServiceReference) args[0]).getProperty(Constants.SERVICE_ID), id);
                    }
                    return null;
                }
            });
            references.add(reference);
            services.put(reference, service);
            for (Map.Entry<ServiceListener, Filter> listener : new HashMap<ServiceListener, Filter>(listeners).entrySet()) {
                if (listener.getValue() == null || listener.getValue().match(reference)) {
                    listener.getKey().serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, reference));
                }
            }
            return PageHarness.proxy(ServiceRegistration.class, new PageHarness.Handler() {
                protected Object call(String name, Object[] args) {
                    if ("unregister".equals(name)) {
                        synchronized (Registry.this) {
                            references.remove(reference);
                            services.remove(reference);
                        }
                    }
                    return "getReference".equals(name) ? reference : null;
                }
            });
        }
    }
}
