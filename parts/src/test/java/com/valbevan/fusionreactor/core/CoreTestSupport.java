package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.api.impl.FRAPIImpl;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.commands.JvmNativeState;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.filter.CPTrackingFlags;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletRequestProxy;
import com.valbevan.fusionreactor.licensing.FusionReactorLicenseManager;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EInstanceType;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes.EPlatformType;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Test support, not under test: what the framework and the servlet container hand the core when
 * it runs outside them.
 */
public final class CoreTestSupport {

    private CoreTestSupport() {
    }

    /**
     * Binds a log service to the core filter, as the component runtime does (null unbinds).
     */
    public static void bindFilterLog(final IFusionLoggerService log) {
        new FusionReactorCoreFilter() {
            {
                if (log == null) {
                    unbindLogService(null);
                } else {
                    bindLogService(log);
                }
            }
        };
    }

    /**
     * A bundle context for the core's classes outside a framework (the framework jar cannot start
     * beside the older OSGi compendium on the test class path). Services registered through it land
     * in the given map under each class name; a lookup finds what the map holds, so a missing service
     * (the licence service, for one) is simply not there.
     */
    public static BundleContext bundleContext(final Map<String, Object> registry) {
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("registerService")) {
                    final Object service = args[1];
                    String[] classes = args[0] instanceof String[] ? (String[]) args[0]
                            : new String[] { args[0] instanceof Class ? ((Class<?>) args[0]).getName() : String.valueOf(args[0]) };
                    for (String clazz : classes) {
                        registry.put(clazz, service);
                    }
                    return proxy(ServiceRegistration.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            if (m.getName().equals("unregister")) {
                                registry.values().remove(service);
                            }
                            return null;
                        }
                    });
                }
                if (name.equals("getServiceReference")) {
                    final String clazz = args[0] instanceof Class ? ((Class<?>) args[0]).getName() : (String) args[0];
                    if (!registry.containsKey(clazz)) {
                        return null;
                    }
                    return proxy(ServiceReference.class, new InvocationHandler() {
                        public Object invoke(Object p, Method m, Object[] a) {
                            // the reference names its service class, which getService looks up
                            return m.getName().equals("toString") ? clazz : null;
                        }
                    });
                }
                if (name.equals("getService")) {
                    return registry.get(String.valueOf(args[0]));
                }
                if (name.equals("ungetService")) {
                    return Boolean.TRUE;
                }
                if (name.equals("toString")) {
                    return "CoreTestSupport" + registry.keySet();
                }
                return null;
            }
        });
    }

    /**
     * The core's API (as the core's filter hands it to the plugins through FRAPI's shared map, under
     * "FRAPIImplFactory") with its log file writing caught, so the test reads what would be written
     * ("file: text" lines); it started at 1000 and the last run was shut down cleanly.
     */
    public static class RecordingFRAPI extends FRAPIImpl {
        public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void log(String filename, String type, String text) {
            lines.add(filename + ": " + text);
        }

        @Override
        public long getStartedAt() {
            return 1000L;
        }

        @Override
        public boolean wasShutdownCleanly() {
            return true;
        }

        public FRAPI getFRAPIImpl() {
            return this;
        }
    }

    /**
     * The licence service as the licence stand-in bundle (stubs/odl-bundle, not on the test class
     * path) registers it in the running program: it answers "unlicensed" to everything. Pages that
     * show the platform read it; it licenses nothing.
     */
    public static IODLicenseService unlicensedLicenceService() {
        return new IODLicenseService() {
            public boolean isLicensed() {
                return false;
            }

            public boolean isCloudLicensed() {
                return false;
            }

            public boolean isActivated() {
                return false;
            }

            public boolean isEnterprise() {
                return getPlatformType().isEnterprise();
            }

            public boolean isUltimate() {
                return getPlatformType().isUltimate();
            }

            public EPlatformType getPlatformType() {
                return EPlatformType.UnLicensed;
            }

            public EInstanceType getInstanceType() {
                return EInstanceType.INSTANCE;
            }

            public Properties getProperties() {
                return new Properties();
            }

            public String getInfo() {
                return EPlatformType.UnLicensed.getFriendlyName();
            }
        };
    }

    /**
     * The core's state as FusionReactor.init leaves it for the web UI commands, on an instance
     * folder of its own: conf/reactor.conf with the keys init fills in (those of a new instance's
     * conf/reactor.conf) and the three users the
     * installer writes (Administrator, Manager, Observer, all with the given password), the
     * configuration service, the user manager, the licence manager, and the licence service
     * answering "unlicensed" as the stand-in does. Like a newly started core, it has no running or
     * finished requests and no crash protection records, and the log engine choice LogHandler keeps
     * is the one of this configuration. {@link #close()} puts back what was there.
     */
    public static final class WebCore {
        public final File instance;
        public final Map<String, Object> registry = new HashMap<String, Object>();
        private final Configuration savedConfiguration = FusionReactor.configuration;
        private final BundleContext savedContext = FusionReactor.bundleContext;
        private final UserManager savedUsers = FusionReactor.userManager;
        private final boolean savedStarted = FusionReactor.started;
        private final String savedSecret = FusionReactor.secret;
        private boolean savedUseNewLoggers;

        public WebCore(File instance, String password, Properties settings) throws Exception {
            this.instance = instance;
            File html = new File(instance, "html");
            File log = new File(instance, "log/20260101000000000");
            // the folders FusionReactor.init makes in the instance folder
            if (!html.mkdirs() || !log.mkdirs() || !new File(instance, "archive").mkdirs()) {
                throw new IllegalStateException("cannot make " + instance);
            }
            Properties p = new Properties();
            p.setProperty("version", "4");
            p.setProperty("active", "true");
            p.setProperty("text", "web UI test instance");
            p.setProperty("name", "uitest");
            p.setProperty("j2ee.path", "/fusionreactor/");
            p.setProperty("instance_location", instance.getPath());
            p.setProperty("html_path", html.getPath() + File.separator);
            p.setProperty("logpath", log.getPath());
            p.setProperty("logdir", log.getParent());
            p.setProperty("enterprise.monitor", "false");
            p.setProperty("loggers.new", "false");
            p.setProperty("fac.archive.root", "archive");
            p.setProperty("fac.archive.retention.strategy", "AGE");
            p.setProperty("fac.archive.retention.value", "31");
            p.setProperty("metric.running_requests.scaling", "8");
            p.setProperty("metric.recent_request_mean_runtime_millis.scaling", "10000");
            p.setProperty("metric.jdbc.scaling", "8000");
            p.setProperty("metrics.slow_threshold", "8");
            p.setProperty("metric.recent_slow_pages.statusthreshold.ok2w", "5");
            p.setProperty("metric.recent_slow_pages.statusthreshold.w2c", "10");
            p.setProperty("metric.jdbc.statusthreshold.ok2w", "2000");
            p.setProperty("metric.jdbc.statusthreshold.w2c", "4000");
            p.setProperty("metric.crashprotection.statusthreshold.ok2w", "1");
            p.setProperty("metric.crashprotection.statusthreshold.w2c", "2");
            p.setProperty("monitor.threadusageactive", "true");
            p.setProperty("monitor.memoryusageactive", "true");
            p.setProperty("crashprotection.freemem", "0");
            p.setProperty("locked", "false");
            p.setProperty("secret", "0540E5A4827A008FD462B93B1031DD40");
            p.setProperty("user.0", "Administrator,Administrator," + FusionReactor.md5(password));
            p.setProperty("user.1", "Manager,InstanceAdministrator," + FusionReactor.md5(password));
            p.setProperty("user.2", "Observer,Observer," + FusionReactor.md5(password));
            p.putAll(settings);
            File conf = new File(instance, "conf/reactor.conf");
            ConfigurationHandler.save(new Configuration(p, conf), conf);

            Configuration config = ConfigurationHandler.load(conf);
            config.setValue("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
            config.assertValidity();
            registry.put(IODLicenseService.class.getName(), unlicensedLicenceService());
            FusionReactor.bundleContext = bundleContext(registry);
            FusionReactor.configuration = config;
            bindFilterLog(new FusionLoggerService());
            ConfigurationService.register(FusionReactor.bundleContext);
            UserManager users = UserManager.getInstance(config);
            users.reload(config);
            FusionReactor.userManager = users;
            FusionReactor.licMgr = FusionReactorLicenseManager.getInstance();
            FusionReactor.secret = config.getStringValue("secret");
            FusionReactor.started = true;
            clearRequestTracking();
            JvmNativeState.initializeJvmNativeState();
            // LogHandler takes the log engine choice from the configuration in place when it is
            // loaded (and keeps it in step with the FRAM descriptor); here that configuration is this one
            savedUseNewLoggers = useNewLoggers(null);
            useNewLoggers(Boolean.valueOf(FRAMDescriptor.instance().useNewLoggers()));
        }

        public void close() {
            ConfigurationService.unregister();
            bindFilterLog(null);
            FusionReactor.configuration = savedConfiguration;
            FusionReactor.bundleContext = savedContext;
            FusionReactor.userManager = savedUsers;
            FusionReactor.started = savedStarted;
            FusionReactor.secret = savedSecret;
            useNewLoggers(Boolean.valueOf(savedUseNewLoggers));
        }

        /** LogHandler's last known log engine choice (package private there); sets it when given. */
        private static boolean useNewLoggers(Boolean value) {
            try {
                Field f = LogHandler.class.getDeclaredField("currentUseNewLoggers");
                f.setAccessible(true);
                if (value != null) {
                    f.setBoolean(null, value.booleanValue());
                }
                return f.getBoolean(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Empties the core's request tracking (running requests, request history, slow requests and the
     * crash protection records), which a newly started core has empty.
     */
    public static void clearRequestTracking() {
        synchronized (FusionReactor.requestMap) {
            FusionReactor.requestMap.clear();
        }
        RequestQueue[] queues = { FusionReactor.finishedRequests, FusionReactor.longRunningRequests,
                FusionReactor.memoryCrashes, FusionReactor.quantityCrashes, FusionReactor.timeoutCrashes };
        for (RequestQueue queue : queues) {
            synchronized (queue) {
                queue.clear();
            }
        }
    }

    /**
     * A request of an application, running on its own thread and tracked by the core with the same
     * classes and in the same order as the core filter tracks a request.
     */
    public static final class RunningRequest {
        public final Thread thread;
        public final FusionRequest request;
        /** What ended the application's work: the soft kill error, ThreadDeath, ... */
        public final AtomicReference<Throwable> ended;

        RunningRequest(Thread thread, FusionRequest request, AtomicReference<Throwable> ended) {
            this.thread = thread;
            this.request = request;
            this.ended = ended;
        }

        /** Interrupts the thread if it is still running and waits for it (bounded). */
        public void stop() throws InterruptedException {
            thread.interrupt();
            thread.join(10000);
        }
    }

    /**
     * Starts a request whose application either keeps writing to its response every few
     * milliseconds (until interrupted) or sits in a loop that ignores interrupts, like a stuck call.
     * When the application's work ends, the request is finished as the filter finishes it.
     */
    public static RunningRequest startRequest(final boolean writes) throws InterruptedException {
        final AtomicReference<FusionRequest> tracked = new AtomicReference<FusionRequest>();
        final AtomicReference<Throwable> ended = new AtomicReference<Throwable>();
        final CountDownLatch started = new CountDownLatch(1);
        Thread app = new Thread("test request thread") {
            public void run() {
                HttpServletRequest request = servletProxy(HttpServletRequest.class);
                HttpServletResponse response = servletProxy(HttpServletResponse.class);
                FusionReactorServletRequestProxy proxyRequest = new FusionReactorServletRequestProxy(request);
                FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletReponseProxy(response);
                FusionRequest fr = new FusionRequest(proxyRequest, proxyResponse, trackingFlags(request));
                fr.computeTimeOfDeath();
                fr.started();
                proxyRequest.setFusionRequest(fr);
                proxyResponse.setFusionRequest(fr);
                FusionReactorResponseWrapper wrapper = new FusionReactorResponseWrapper(request, proxyResponse, fr);
                FusionReactor.addRequest(fr);
                fr.lcSetStatus(-2);
                tracked.set(fr);
                started.countDown();
                try {
                    OutputStream out = writes ? wrapper.getOutputStream() : null;
                    while (true) {
                        if (out != null) {
                            out.write('.');
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignoredLikeAStuckCall) {
                            if (writes) {
                                return;
                            }
                        }
                    }
                } catch (Throwable t) {
                    ended.set(t);
                } finally {
                    try {
                        FusionReactor.finish(fr, wrapper, true);
                    } catch (Exception e) {
                        ended.compareAndSet(null, e);
                    }
                }
            }
        };
        app.setDaemon(true);
        app.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the request did not start");
        }
        return new RunningRequest(app, tracked.get(), ended);
    }

    /** The tracking flags the core filter gives a request (made only inside the filter package). */
    private static CPTrackingFlags trackingFlags(HttpServletRequest request) {
        try {
            Method m = CPTrackingFlags.class.getDeclaredMethod("getCPTrackingFlagsForRequest", HttpServletRequest.class);
            m.setAccessible(true);
            return (CPTrackingFlags) m.invoke(null, request);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The servlet container's request and response: a GET of /app/slow from loopback. */
    private static <T> T servletProxy(final Class<T> type) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final ServletOutputStream body = new ServletOutputStream() {
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            public void write(int b) {
                bytes.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
        return type.cast(proxy(type, new InvocationHandler() {
            public Object invoke(Object self, Method method, Object[] args) {
                String name = method.getName();
                Class<?> returns = method.getReturnType();
                if (name.equals("getRequestURL")) {
                    return new StringBuffer("http://127.0.0.1/app/slow");
                } else if (name.equals("getRequestURI") || name.equals("getServletPath")) {
                    return "/app/slow";
                } else if (name.equals("getMethod")) {
                    return "GET";
                } else if (name.equals("getRemoteAddr")) {
                    return "127.0.0.1";
                } else if (name.equals("getOutputStream")) {
                    return body;
                } else if (name.equals("setAttribute")) {
                    attributes.put((String) args[0], args[1]);
                } else if (name.equals("getAttribute")) {
                    return attributes.get(args[0]);
                } else if (name.equals("toString")) {
                    return "container " + type.getSimpleName();
                } else if (name.equals("hashCode")) {
                    return System.identityHashCode(self);
                } else if (name.equals("equals")) {
                    return self == args[0];
                } else if (returns == Enumeration.class) {
                    return Collections.enumeration(Collections.emptyList());
                } else if (returns == boolean.class) {
                    return Boolean.FALSE;
                } else if (returns == int.class) {
                    return 0;
                } else if (returns == long.class) {
                    return 0L;
                }
                return null;
            }
        }));
    }

    /**
     * The framework's service registry as components use it: what the test or a component registers (through
     * {@link #bundleContext()}) is found again by class name and filter, and unregistering a registration takes its
     * service away. Each entry holds the class name, the service, its properties and its reference.
     */
    public static final class ServiceRegistry {
        private final List<Object[]> entries = Collections.synchronizedList(new ArrayList<Object[]>());

        /** Registers the service under the type with the properties (objectClass added), as SCR does. */
        public void register(Class<?> type, Object service, Hashtable<String, Object> properties) {
            add(type.getName(), service, properties);
        }

        private Object[] add(String className, Object service, Hashtable<String, Object> properties) {
            properties.put(Constants.OBJECTCLASS, new String[] { className });
            Object[] entry = new Object[] { className, service, properties, reference(properties) };
            entries.add(entry);
            return entry;
        }

        /** The entries registered under the class name, in the order of registration. */
        public List<Object[]> registered(String className) {
            List<Object[]> found = new ArrayList<Object[]>();
            synchronized (entries) {
                for (Object[] entry : entries) {
                    if (entry[0].equals(className)) {
                        found.add(entry);
                    }
                }
            }
            return found;
        }

        private static ServiceReference<?> reference(final Hashtable<String, Object> properties) {
            return service(ServiceReference.class, (m, a) -> m.equals("getProperty") ? properties.get(a[0])
                    : m.equals("getPropertyKeys") ? properties.keySet().toArray(new String[0]) : null);
        }

        /** The bundle context through which the components register and look up services. */
        @SuppressWarnings("unchecked")
        public BundleContext bundleContext() {
            return service(BundleContext.class, (m, a) -> {
                switch (m) {
                case "registerService": {
                    String name = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                    Hashtable<String, Object> properties = new Hashtable<String, Object>();
                    if (a[2] != null) {
                        Dictionary<String, Object> given = (Dictionary<String, Object>) a[2];
                        for (Enumeration<String> keys = given.keys(); keys.hasMoreElements();) {
                            String key = keys.nextElement();
                            properties.put(key, given.get(key));
                        }
                    }
                    Object[] entry = add(name, a[1], properties);
                    return service(ServiceRegistration.class, (m2, a2) -> {
                        if (m2.equals("unregister")) {
                            entries.remove(entry);
                        }
                        return null;
                    });
                }
                case "getServiceReference":
                case "getServiceReferences":
                case "getAllServiceReferences": {
                    String name = a[0] == null ? null : a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                    Filter filter = a.length < 2 || a[1] == null ? null : FrameworkUtil.createFilter((String) a[1]);
                    List<ServiceReference<?>> found = new ArrayList<ServiceReference<?>>();
                    synchronized (entries) {
                        for (Object[] entry : entries) {
                            if ((name == null || entry[0].equals(name))
                                    && (filter == null || filter.match((Hashtable<String, Object>) entry[2]))) {
                                found.add((ServiceReference<?>) entry[3]);
                            }
                        }
                    }
                    if (m.equals("getServiceReference")) {
                        return found.isEmpty() ? null : found.get(0);
                    }
                    return found.isEmpty() ? null : found.toArray(new ServiceReference[0]);
                }
                case "getService":
                    synchronized (entries) {
                        for (Object[] entry : entries) {
                            if (entry[3] == a[0]) {
                                return entry[1];
                            }
                        }
                    }
                    return null;
                case "createFilter":
                    return FrameworkUtil.createFilter((String) a[0]);
                default:
                    return null;
                }
            });
        }
    }

    /** Calls a bind or activate method of a component as SCR does. */
    public static void scr(Object component, String name, Object... args) throws Exception {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                    m.setAccessible(true);
                    m.invoke(component, args);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What a service made by {@link #service} answers a call with (the method's name and its arguments). */
    public interface Answer {
        Object call(String method, Object[] args) throws Exception;
    }

    /**
     * A service of the interface whose calls the answer handles; a primitive method it answers null gets zero or
     * false, and the Object methods go by identity.
     */
    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(CoreTestSupport.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object r = answer.call(m.getName(), a == null ? new Object[0] : a);
            if (r == null && m.getReturnType().isPrimitive()) {
                Class<?> t = m.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == void.class ? null : t == long.class ? (Object) 0L
                        : t == int.class ? (Object) 0 : t == double.class ? (Object) 0.0 : t == float.class ? (Object) 0f : null;
            }
            return r;
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(CoreTestSupport.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
