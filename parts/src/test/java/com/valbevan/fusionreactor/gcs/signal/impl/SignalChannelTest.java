package com.valbevan.fusionreactor.gcs.signal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.client.impl.ir.strace.StackTraceResponder;
import com.valbevan.fusionreactor.gcs.client.impl.ir.strace.ThreadListResponder;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

import stubs.cloud.SignalServer;

/**
 * The signal job: the signal component, joined with its services as SCR joins them, connects to the cloud replacement
 * through its own setting fr.gcs.client.endpoint, authenticates, and answers the immediate commands the replacement
 * sends with the registered responders. The test starts where the licence has been activated (the instance has its
 * FRUID); the licence stand-in's own answers (no key, unlicensed) are what the component sees.
 */
public class SignalChannelTest {

    private static final long TIMEOUT = 15000;

    private final Properties config = new Properties();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> registry = Collections.synchronizedList(new ArrayList<Object[]>());
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor();
    private SignalServer server;
    private BundleContext bundleContext;
    private ComponentContext cc;
    private SignalComponent signal;

    @Before
    public void startReplacement() throws Exception {
        server = new SignalServer().start();
        config.setProperty(SignalComponent.SYSCONFIG_GCS_ENDPOINT_KEY, server.getEndpoint());
        config.setProperty("fr.gcs.client.enabled", "true");
        config.setProperty("fruid", "fruid-0123456789");
        config.setProperty("server.start.time", String.valueOf(System.currentTimeMillis()));
        config.setProperty("server.recoverystart", "false");

        bundleContext = bundleContext();
        cc = service(ComponentContext.class, (m, a) -> m.equals("getBundleContext") ? bundleContext : null);
        register(LogService.class, log(), new Hashtable<String, Object>());

        // the responders, registered as SCR registers them from their @Service and @Property annotations
        ThreadListResponder threadList = new ThreadListResponder();
        StackTraceResponder stackTrace = new StackTraceResponder();
        for (IImmediateCommandResponder responder : Arrays.asList(threadList, stackTrace)) {
            scr(responder, "bindTransit", service(ITransit.class, (m, a) -> null)); // no transaction is running
            scr(responder, "bindLog", log());
            scr(responder, "bindConfiguration", configuration());
            scr(responder, "activate", cc);
        }
        register(IImmediateCommandResponder.class, threadList, commandProperty(ThreadListResponder.COMMAND));
        register(IImmediateCommandResponder.class, stackTrace, commandProperty(StackTraceResponder.COMMAND));
    }

    @After
    public void stop() throws Exception {
        if (signal != null) {
            signal.deactivate(cc);
        }
        server.close();
        eventThread.shutdownNow();
        System.clearProperty("fr.gcs.ir.ignore");
    }

    @Test
    public void theThreadListCommandFromTheCloudGetsTheRespondersAnswer() throws Exception {
        activateSignal();
        awaitConnected();
        SignalServer.Received request = server.getConnectionRequests().get(0);
        assertEquals("fruid-0123456789", request.get("fruid"));
        assertEquals(Arrays.asList(SignalServer.GZIP_FEATURE), request.get("client_features"));

        // a thread of a known name waiting on a latch
        CountDownLatch release = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // ends the thread
            }
        }, "signal-test-waiter");
        waiter.start();
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (waiter.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        String irmid = server.sendImmediate(ThreadListResponder.COMMAND, new HashMap<String, Object>());
        SignalServer.Received reply = server.awaitReply(irmid, TIMEOUT);
        Map<String, Object> oneThread = new HashMap<String, Object>();
        oneThread.put("thread_id", String.valueOf(waiter.getId()));
        SignalServer.Received trace = server.awaitReply(server.sendImmediate(StackTraceResponder.COMMAND, oneThread), TIMEOUT);
        release.countDown();
        assertNotNull("the client answers the command", reply);
        assertEquals("ack", reply.get("type"));
        assertTrue("the answer comes gzip compressed, as both sides agreed", reply.compressed);
        Map<?, ?> response = (Map<?, ?>) reply.get("response");
        assertEquals("Java", response.get("lang"));
        Map<?, ?> me = null;
        for (Object thread : (List<?>) response.get("thread")) {
            if (((Number) ((Map<?, ?>) thread).get("tid")).longValue() == waiter.getId()) {
                me = (Map<?, ?>) thread;
            }
        }
        assertNotNull("the waiting thread is in the list", me);
        assertEquals("signal-test-waiter", me.get("n"));
        assertEquals("WAITING", me.get("ts"));

        // the stack trace of that thread: one thread, waiting in the latch
        assertEquals("ack", trace.get("type"));
        List<?> traced = (List<?>) ((Map<?, ?>) trace.get("response")).get("thread");
        assertEquals(1, traced.size());
        boolean inAwait = false;
        for (Object frame : (List<?>) ((Map<?, ?>) traced.get(0)).get("st")) {
            inAwait |= CountDownLatch.class.getName().equals(((Map<?, ?>) frame).get("cn"))
                    && "await".equals(((Map<?, ?>) frame).get("mn"));
        }
        assertTrue(traced.toString(), inAwait);
        assertTrue(String.valueOf(((Map<?, ?>) traced.get(0)).get("lk")).contains("CountDownLatch"));
    }

    @Test
    public void unknownBlockedAndFailingCommandsAreRefused() throws Exception {
        System.setProperty("fr.gcs.ir.ignore", ThreadListResponder.COMMAND);
        activateSignal();
        awaitConnected();

        assertNak(server.sendImmediate("no_such_command", new HashMap<String, Object>()), 1050, "ICU");
        assertNak(server.sendImmediate(ThreadListResponder.COMMAND, new HashMap<String, Object>()), 1051, "ICB");
        // a responder's own refusal comes back as it is, any other failure as a generic execution error
        Map<String, Object> badThreadId = new HashMap<String, Object>();
        badThreadId.put("thread_id", "12a");
        assertNak(server.sendImmediate(StackTraceResponder.COMMAND, badThreadId), 1701, null);
        Map<String, Object> badOptions = new HashMap<String, Object>();
        badOptions.put("options", "all");
        assertNak(server.sendImmediate(StackTraceResponder.COMMAND, badOptions), -1, "ICE");
    }

    @Test
    public void refusedConnectionsBackOffAndADroppedConnectionIsRetried() throws Exception {
        // the service refuses three times, the first time saying when to come back
        server.refuseNext(300L);
        server.refuseNext(null);
        server.refuseNext(null);
        activateSignal();
        awaitConnected();
        assertEquals(4, server.getConnectionRequests().size());
        assertEquals(Arrays.asList(300L, 360L, 432L), retryWaits());

        // a dropped connection is retried at once, and the waits start again from 10 s
        server.refuseNext(null);
        logLines.clear();
        server.dropConnections();
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (retryWaits().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(5, server.getConnectionRequests().size());
        assertEquals(Arrays.asList(10000L), retryWaits());
    }

    private void assertNak(String irmid, long code, String id) throws InterruptedException {
        SignalServer.Received reply = server.awaitReply(irmid, TIMEOUT);
        assertNotNull("the client answers " + irmid, reply);
        assertEquals("nak", reply.get("type"));
        Map<?, ?> error = (Map<?, ?>) reply.get("error");
        assertEquals(error.toString(), code, ((Number) error.get("code")).longValue());
        assertEquals(id, error.get("id"));
    }

    /** The waits the connection retry thread announced, in order. */
    private List<Long> retryWaits() {
        List<Long> waits = new ArrayList<Long>();
        Pattern retrying = Pattern.compile("failed, retrying in (\\d+)ms");
        synchronized (logLines) {
            for (String line : logLines) {
                Matcher m = retrying.matcher(line);
                if (m.find()) {
                    waits.add(Long.valueOf(m.group(1)));
                }
            }
        }
        return waits;
    }

    private void awaitConnected() throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT;
        while (!(signal.isConnected() && server.isClientConnected()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("connected: " + logLines, signal.isConnected());
    }

    /** Binds the component's references and activates it, as SCR does. */
    private void activateSignal() throws Exception {
        FRProxyConfiguration proxy = new FRProxyConfiguration();
        proxy.bindConfiguration(configuration());
        scr(proxy, "bindLog", log());
        proxy.activate(cc);

        EventAdmin eventAdmin = eventAdmin();
        signal = new SignalComponent();
        signal.bindLog(log());
        signal.bindConfig(configuration());
        signal.bindBus(eventAdmin);
        signal.bindEventAdmin(eventAdmin);
        final INotificationManager notifications = service(INotificationManager.class, (m, a) -> null);
        signal.bindNotificationService(service(INotificationService.class,
                (m, a) -> m.equals("getManagerInstance") ? notifications : null));
        signal.bindConfigAdmin(service(ConfigurationAdmin.class, (m, a) -> null));
        signal.bindTransit(service(ITransit.class, (m, a) -> null));
        signal.bindProxyConfiguration(proxy);
        signal.bindLicense(service(ILicense.class, (m, a) -> null)); // the refusing licence stand-in's answers
        signal.bindCloudStateLogger(service(ICloudStateLogger.class, (m, a) -> null));
        signal.activate(cc);
    }

    private LogService log() {
        return service(LogService.class, (m, a) -> {
            for (Object arg : a) {
                if (arg instanceof String) {
                    logLines.add((String) arg);
                }
            }
            return null;
        });
    }

    /** The instance configuration, from the properties set in the test. */
    private IConfiguration configuration() {
        return service(IConfiguration.class, (m, a) -> {
            if (m.equals("getAsProperties")) {
                return config;
            }
            String value = config.getProperty((String) a[0]);
            if (value == null && a.length > 1) {
                return a[1];
            }
            switch (m) {
            case "getLongValue":
                return Long.valueOf(value);
            case "getIntValue":
                return Integer.valueOf(value);
            case "getBooleanValue":
                return Boolean.valueOf(value);
            default:
                return value;
            }
        });
    }

    /** The event admin: delivers to the registered event handlers of the topic, at once or on its own thread. */
    private EventAdmin eventAdmin() {
        return service(EventAdmin.class, (m, a) -> {
            final Event event = (Event) a[0];
            Runnable delivery = () -> {
                for (Object[] entry : registered(EventHandler.class.getName())) {
                    Object topics = ((Hashtable<?, ?>) entry[2]).get(EventConstants.EVENT_TOPIC);
                    if (Arrays.asList((String[]) topics).contains(event.getTopic())) {
                        ((EventHandler) entry[1]).handleEvent(event);
                    }
                }
            };
            if (m.equals("sendEvent")) {
                delivery.run();
            } else {
                eventThread.execute(delivery);
            }
            return null;
        });
    }

    private static Hashtable<String, Object> commandProperty(String command) {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("CommandProperty", command);
        return properties;
    }

    private void register(Class<?> type, Object service, Hashtable<String, Object> properties) {
        properties.put(Constants.OBJECTCLASS, new String[] { type.getName() });
        registry.add(new Object[] { type.getName(), service, properties, reference(properties) });
    }

    private List<Object[]> registered(String className) {
        List<Object[]> found = new ArrayList<Object[]>();
        synchronized (registry) {
            for (Object[] entry : registry) {
                if (entry[0].equals(className)) {
                    found.add(entry);
                }
            }
        }
        return found;
    }

    private ServiceReference<?> reference(final Hashtable<String, Object> properties) {
        return service(ServiceReference.class, (m, a) -> {
            if (m.equals("getProperty")) {
                return properties.get(a[0]);
            }
            return m.equals("getPropertyKeys") ? properties.keySet().toArray(new String[0]) : null;
        });
    }

    /** The framework's service registry as the components use it. */
    @SuppressWarnings("unchecked")
    private BundleContext bundleContext() {
        return service(BundleContext.class, (m, a) -> {
            switch (m) {
            case "registerService": {
                String name = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                Hashtable<String, Object> properties = new Hashtable<String, Object>();
                if (a[2] != null) {
                    java.util.Dictionary<String, Object> given = (java.util.Dictionary<String, Object>) a[2];
                    for (java.util.Enumeration<String> keys = given.keys(); keys.hasMoreElements();) {
                        String key = keys.nextElement();
                        properties.put(key, given.get(key));
                    }
                }
                Object[] entry = new Object[] { name, a[1], properties, reference(properties) };
                registry.add(entry);
                return service(ServiceRegistration.class, (m2, a2) -> {
                    if (m2.equals("unregister")) {
                        registry.remove(entry);
                    }
                    return null;
                });
            }
            case "getServiceReference": {
                String name = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                List<Object[]> found = registered(name);
                return found.isEmpty() ? null : found.get(0)[3];
            }
            case "getServiceReferences": {
                List<ServiceReference<?>> found = new ArrayList<ServiceReference<?>>();
                synchronized (registry) {
                    for (Object[] entry : registry) {
                        if ((a[0] == null || entry[0].equals(a[0]))
                                && (a[1] == null || FrameworkUtil.createFilter((String) a[1]).match((Hashtable<String, Object>) entry[2]))) {
                            found.add((ServiceReference<?>) entry[3]);
                        }
                    }
                }
                return found.isEmpty() ? null : found.toArray(new ServiceReference[0]);
            }
            case "getService":
                synchronized (registry) {
                    for (Object[] entry : registry) {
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

    /** Calls a bind or activate method of a component as SCR does. */
    private static void scr(Object component, String name, Object... args) throws Exception {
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

    private interface Answer {
        Object call(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(SignalChannelTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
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
}
