package com.valbevan.fusionreactor.gcs.signal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valbevan.fusionreactor.core.CoreTestSupport.scr;
import static com.valbevan.fusionreactor.core.CoreTestSupport.service;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.gcs.client.impl.ir.decomp.JavaDecompResponder;
import com.valbevan.fusionreactor.gcs.client.impl.ir.logs.LogFileResponder;
import com.valbevan.fusionreactor.gcs.client.impl.ir.notification.NotificationResponder;
import com.valbevan.fusionreactor.gcs.client.impl.ir.strace.StackTraceResponder;
import com.valbevan.fusionreactor.gcs.client.impl.ir.strace.ThreadListResponder;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.gcs.client.impl.ir.txnquery.TransactionQueryResponder;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;
import com.valbevan.fusionreactor.logging.osgi.impl.LogLookupService;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.notificationservice.NotificationServiceImpl;
import com.valbevan.fusionreactor.osgi.fwh.impl.InstrumentationProviderImpl;
import com.valbevan.fusionreactor.plugin.decompiler.fernflower.FernFlowerDecompiler;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.DecompilerService;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.DefaultTransactionSerializer;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.TransactionSerializerService;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

import stubs.cloud.ConnectProxy;
import stubs.cloud.SignalServer;

/**
 * The signal job: the signal component, joined with its services as SCR joins them, connects to the cloud replacement
 * through its own setting fr.gcs.client.endpoint, authenticates, and answers the immediate commands the replacement
 * sends with the registered responders. The test starts where the licence has been activated (the instance has its
 * FRUID); the licence stand-in's own answers (no key, unlicensed) are what the component sees.
 */
public class SignalChannelTest {

    private static final long TIMEOUT = 15000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Properties config = new Properties();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());
    private final CoreTestSupport.ServiceRegistry registry = new CoreTestSupport.ServiceRegistry();
    private final ExecutorService eventThread = Executors.newSingleThreadExecutor();
    private SignalServer server;
    private BundleContext bundleContext;
    private ComponentContext cc;
    private SignalComponent signal;
    private Configuration savedConfiguration;
    private BundleContext savedContext;
    private FusionLoggerService fusionLogger;
    private Transit transit;
    private ConnectProxy proxy;

    @Before
    public void startReplacement() throws Exception {
        server = new SignalServer().start();
        config.setProperty(SignalComponent.SYSCONFIG_GCS_ENDPOINT_KEY, server.getEndpoint());
        config.setProperty("fr.gcs.client.enabled", "true");
        config.setProperty("fruid", "fruid-0123456789");
        config.setProperty("server.start.time", String.valueOf(System.currentTimeMillis()));
        config.setProperty("server.recoverystart", "false");

        bundleContext = registry.bundleContext();
        cc = service(ComponentContext.class, (m, a) -> m.equals("getBundleContext") ? bundleContext : null);
        registry.register(LogService.class, log(), new Hashtable<String, Object>());

        // the responders, registered as SCR registers them from their @Service and @Property annotations
        ThreadListResponder threadList = new ThreadListResponder();
        StackTraceResponder stackTrace = new StackTraceResponder();
        for (IImmediateCommandResponder responder : Arrays.asList(threadList, stackTrace)) {
            scr(responder, "bindTransit", service(ITransit.class, (m, a) -> null)); // no transaction is running
            scr(responder, "bindLog", log());
            scr(responder, "bindConfiguration", configuration());
            scr(responder, "activate", cc);
        }
        registry.register(IImmediateCommandResponder.class, threadList, commandProperty(ThreadListResponder.COMMAND));
        registry.register(IImmediateCommandResponder.class, stackTrace, commandProperty(StackTraceResponder.COMMAND));

        // the bundle's other responders, each joined with the real service it references
        File logs = tmp.newFolder("log");
        Properties core = new Properties();
        core.setProperty("logpath", logs.getPath());
        core.setProperty("loggers.new", "true");
        core.setProperty("server.start.time", config.getProperty("server.start.time"));
        savedConfiguration = FusionReactor.configuration;
        savedContext = FusionReactor.bundleContext;
        FusionReactor.configuration = new Configuration(core, new File(tmp.getRoot(), "reactor.conf"));
        FusionReactor.bundleContext = bundleContext;
        config.setProperty("logpath", logs.getPath());
        config.setProperty("fr.gcs.client.decompile", "true");

        DecompilerService decompiler = new DecompilerService();
        scr(decompiler, "bindDecompilerImpl", new FernFlowerDecompiler());
        JavaDecompResponder decomp = new JavaDecompResponder();
        scr(decomp, "bindConfiguration", configuration());
        scr(decomp, "bindLog", log());
        // the JVM's instrumentation, which the framework host hands over, knows the loaded classes
        scr(decomp, "bindInstrumentationProvider", new InstrumentationProviderImpl(service(Instrumentation.class,
                (m, a) -> m.equals("getAllLoadedClasses") ? new Class<?>[] { String.class, LogFileResponder.class } : null)));
        scr(decomp, "bindDecompiler", decompiler);
        registry.register(IImmediateCommandResponder.class, decomp, commandProperty(JavaDecompResponder.COMMAND));

        fusionLogger = new FusionLoggerService();
        scr(fusionLogger, "bindConfiguration", configuration());
        scr(fusionLogger, "activate");
        LogLookupService lookup = new LogLookupService();
        scr(lookup, "bindConfiguration", configuration());
        LogFileResponder logFiles = new LogFileResponder();
        scr(logFiles, "bindLogService", fusionLogger);
        scr(logFiles, "bindLogLookup", lookup);
        registry.register(IImmediateCommandResponder.class, logFiles, commandProperty(LogFileResponder.COMMAND));

        NotificationResponder notifications = new NotificationResponder();
        scr(notifications, "bindNotificationService", new NotificationServiceImpl());
        registry.register(IImmediateCommandResponder.class, notifications, commandProperty(NotificationResponder.COMMAND));

        transit = new Transit();
        AgentImplementationHook.setTransit(transit);
        TransactionSerializerService tss = new TransactionSerializerService();
        scr(tss, "activate", cc);
        TransactionQueryResponder txnQuery = new TransactionQueryResponder();
        scr(txnQuery, "bindTransit", transit);
        scr(txnQuery, "bindConfiguration", configuration());
        scr(txnQuery, "bindTss", tss);
        scr(txnQuery, "activate", cc);
        registry.register(IImmediateCommandResponder.class, txnQuery, commandProperty(TransactionQueryResponder.COMMAND));
    }

    @After
    public void stop() throws Exception {
        if (signal != null) {
            signal.deactivate(cc);
        }
        server.close();
        if (proxy != null) {
            proxy.close();
        }
        eventThread.shutdownNow();
        System.clearProperty("fr.gcs.ir.ignore");
        NotificationManager.instance().shutdown();
        AgentImplementationHook.setTransit(null);
        scr(fusionLogger, "deactivate");
        FusionReactor.configuration = savedConfiguration;
        FusionReactor.bundleContext = savedContext;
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
    public void theDecompileCommandGetsTheDecompiledMethod() throws Exception {
        activateSignal();
        awaitConnected();
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("pkn", LogFileResponder.class.getName());
        detail.put("mn", "getTimezoneString");
        Map<?, ?> response = ack(server.sendImmediate(JavaDecompResponder.COMMAND, detail));
        assertEquals(LogFileResponder.class.getName(), response.get("pkn"));
        List<?> code = (List<?>) response.get("dc");
        assertTrue(code.toString(), String.valueOf(code.get(0)).contains("getTimezoneString("));
        assertTrue(code.toString(), code.toString().contains("TimeZone.getDefault()"));

        // a class the JVM has not loaded cannot be found
        detail.put("pkn", "no.such.Clazz");
        assertNak(server.sendImmediate(JavaDecompResponder.COMMAND, detail), 1203, null);
    }

    @Test
    public void theLogCommandListsAndSendsTheInstancesLogFiles() throws Exception {
        File log = new File(config.getProperty("logpath"), "signaltest.log");
        Files.write(log.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        activateSignal();
        awaitConnected();

        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("subcommand", "list");
        List<?> listed = (List<?>) ack(server.sendImmediate(LogFileResponder.COMMAND, detail)).get("response");
        Map<?, ?> entry = null;
        for (Object one : listed) {
            entry = "signaltest".equals(((Map<?, ?>) one).get("n")) ? (Map<?, ?>) one : entry;
        }
        assertNotNull(listed.toString(), entry);
        assertEquals("Signaltest Log", entry.get("t"));
        assertEquals("Other", entry.get("category"));

        detail.put("subcommand", "get");
        detail.put("name", "signaltest");
        Map<?, ?> file = ack(server.sendImmediate(LogFileResponder.COMMAND, detail));
        assertEquals(Arrays.asList("--- Beginning Of File ---", "first line", "second line"), file.get("l"));

        detail.put("name", "nosuchlog");
        assertNak(server.sendImmediate(LogFileResponder.COMMAND, detail), 2201, null);
    }

    @Test
    public void theNotificationCommandListsMarksAndDeletes() throws Exception {
        NotificationServiceImpl notifications = new NotificationServiceImpl();
        INotification full = notifications.getNotification("Disk nearly full", "Free some space", true, "Signal test", "signal-test");
        notifications.registerNotification(full);
        activateSignal();
        awaitConnected();

        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("mode", "LIST");
        Map<?, ?> listed = (Map<?, ?>) ack(server.sendImmediate(NotificationResponder.COMMAND, detail)).get("notifications");
        Map<?, ?> one = (Map<?, ?>) listed.get(full.getNotificationId().toString());
        assertEquals("Disk nearly full", one.get("Title"));
        assertEquals(String.valueOf(full.hashCode()), one.get("Hash"));

        detail.put("mode", "MARK_READ");
        detail.put("id", one.get("Hash"));
        assertEquals(full.hashCode(), ((Number) ack(server.sendImmediate(NotificationResponder.COMMAND, detail)).get("marked")).intValue());
        assertTrue(full.isSeen());
        detail.put("mode", "DELETE");
        assertEquals(full.hashCode(), ((Number) ack(server.sendImmediate(NotificationResponder.COMMAND, detail)).get("deleted")).intValue());
        assertEquals(0, notifications.getManagerInstance().getNotifications().length);

        // deleting it again finds nothing; an unknown mode is refused
        assertNak(server.sendImmediate(NotificationResponder.COMMAND, detail), 1403, "NOTIFICATION_ID_NOT_FOUND");
        detail.put("mode", "delete");
        assertNak(server.sendImmediate(NotificationResponder.COMMAND, detail), 1401, "MODE_NOT_FOUND");
    }

    @Test
    public void theNotificationCommandMarksSeveralIdsRead() throws Exception {
        NotificationServiceImpl notifications = new NotificationServiceImpl();
        INotification full = notifications.getNotification("Disk nearly full", "Free some space", true, "Signal test", "signal-test");
        INotification low = notifications.getNotification("Memory low", "Free some memory", true, "Signal test", "signal-test");
        notifications.registerNotification(full);
        notifications.registerNotification(low);
        activateSignal();
        awaitConnected();

        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("mode", "MARK_READ");
        detail.put("id", full.hashCode() + "," + low.hashCode());
        ack(server.sendImmediate(NotificationResponder.COMMAND, detail));
        assertTrue(full.isSeen());
        assertTrue(low.isSeen());
        detail.put("mode", "DELETE");
        ack(server.sendImmediate(NotificationResponder.COMMAND, detail));
        assertEquals(0, notifications.getManagerInstance().getNotifications().length);
    }

    @Test
    public void theTransactionQueryCommandGetsTheFinishedTransactions() throws Exception {
        TrackedTransaction request = new TrackedTransaction("WebRequest", true, true);
        request.setDescription("GET /shop");
        request.close();
        activateSignal();
        awaitConnected();

        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("options", String.valueOf(ITransit.QUERY_HISTORICAL));
        Map<?, ?> response = ack(server.sendImmediate(TransactionQueryResponder.COMMAND, detail));
        assertEquals(1, ((Number) response.get("count")).intValue());
        Map<?, ?> txn = (Map<?, ?>) ((List<?>) response.get("txns")).get(0);
        assertEquals("WebRequest", txn.get(DefaultTransactionSerializer.KEY_FLAVOR));
        assertEquals("GET /shop", txn.get(DefaultTransactionSerializer.KEY_DESCRIPTION));

        // an id of another transit domain is refused; no options at all too
        Map<String, Object> byId = new HashMap<String, Object>();
        byId.put("id", java.util.UUID.randomUUID() + "/" + transit.getSessionId() + "/" + request.getTransactionId());
        assertNak(server.sendImmediate(TransactionQueryResponder.COMMAND, byId), 2102, "OPT");
        assertNak(server.sendImmediate(TransactionQueryResponder.COMMAND, new HashMap<String, Object>()), 1001, "OPT");
    }

    @Test
    public void theConnectionTunnelsThroughTheConfiguredProxy() throws Exception {
        proxy = new ConnectProxy("fruser", "frsecret").start();
        config.setProperty("fr.http.proxy.enabled", "true");
        config.setProperty("fr.http.proxyHost", "127.0.0.1");
        config.setProperty("fr.http.proxyPort", String.valueOf(proxy.getPort()));
        config.setProperty("fr.http.proxyUser", "fruser");
        config.setProperty("fr.http.proxyPassword", "frsecret");
        activateSignal();
        awaitConnected();

        // asked for credentials, the client tunnels to the cloud's address with them
        List<ConnectProxy.Request> requests = proxy.getRequests();
        assertEquals(2, requests.size());
        String port = server.getEndpoint().replaceAll(".*:(\\d+)/$", "$1");
        assertTrue(requests.get(0).target, requests.get(0).target.matches(".+:" + port + "/?"));
        assertEquals(null, requests.get(0).authorization);
        assertEquals("CONNECT", requests.get(1).method);
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("fruser:frsecret".getBytes(StandardCharsets.UTF_8)),
                requests.get(1).authorization);
        // the replacement sees the client through the tunnel, and its commands are answered the same way
        assertEquals("fruid-0123456789", server.getConnectionRequests().get(0).get("fruid"));
        assertEquals("Java", ack(server.sendImmediate(ThreadListResponder.COMMAND, new HashMap<String, Object>())).get("lang"));
    }

    @Test
    public void aProxySettingNewlySetWhileTheProxyIsOnAsksForARestart() throws Exception {
        config.setProperty("fr.http.proxy.enabled", "true");
        config.setProperty("fr.http.proxyHost", "127.0.0.1");
        FRProxyConfiguration proxyConfig = new FRProxyConfiguration();
        proxyConfig.bindConfiguration(configuration());
        scr(proxyConfig, "bindLog", log());
        proxyConfig.activate(cc);

        Map<String, Object> change = new HashMap<String, Object>();
        change.put("fr.http.proxyUser", "fruser");
        assertTrue(proxyConfig.shouldRestart(new Event("fusionreactor/gcs/configuration/reconfigure", change)));
    }

    /** The response of the client's ack to the command. */
    private Map<?, ?> ack(String irmid) throws InterruptedException {
        SignalServer.Received reply = server.awaitReply(irmid, TIMEOUT);
        assertNotNull("the client answers " + irmid, reply);
        assertEquals(String.valueOf(reply.message), "ack", reply.get("type"));
        return (Map<?, ?>) reply.get("response");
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
                for (Object[] entry : registry.registered(EventHandler.class.getName())) {
                    Object topics = ((Hashtable<?, ?>) entry[2]).get(EventConstants.EVENT_TOPIC);
                    List<?> names = topics instanceof String ? Arrays.asList(topics) : Arrays.asList((String[]) topics);
                    if (names.contains(event.getTopic())) {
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
}
