package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport.IHandlingResult;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.DTMQueueEntry;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportManager;
import com.valbevan.fusionreactor.gcs.client.impl.transport.manager.DatapackTransportLogManager;
import com.valbevan.fusionreactor.gcs.client.impl.transport.manager.DatapackTransportManager;
import com.valbevan.fusionreactor.gcs.sasa.hapi.impl.HAPIDatapackTransport;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnector;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.probi.IProbiAvailabilityHook;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherService;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.TransactionSerializerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

import stubs.cloud.CloudServer;

/**
 * The datapack job: the client's components, joined in a real OSGi framework as SCR joins them, turn a real
 * measurement and a closed transaction into a datapack that the HTTP datapack transport pushes to the cloud
 * replacement, which decodes it. The licence check of the transport manager stays in force: the test hands the pack
 * to the transport as the manager's queue run does once that check has passed.
 */
public class DatapackPushTest {

    private static final String HEAP_SERIES = "/com/valbevan/fusionreactor/apm/memory/heap/used";

    private final Map<String, Object> config = new HashMap<String, Object>();
    private final List<Object[]> queued = new ArrayList<Object[]>();
    private final List<String> transportLog = new ArrayList<String>();
    private final Map<String, String> savedProperties = new HashMap<String, String>();
    private File storage;
    private CloudServer cloud;
    private BundleContext context;
    private DatapackComponent datapacks;
    private DatapackTransportManager manager;
    private HAPIDatapackTransport hapi;
    private HttpFetcherService fetcher;
    private NumericSeries heap;

    @Before
    public void startComponents() throws Exception {
        cloud = new CloudServer().start();
        // the program's own settings: the ingest address, and a push interval that keeps the scheduler out of the test
        setProperty("fr.sasa.hapi.address", cloud.getAddress());
        setProperty("fr.gcs.push.interval", "86400");

        storage = Files.createTempDirectory("gcs-client").toFile();
        // the bundle of the cloud client (series.txt) beside the signal bundle (datapack-trimrules.json)
        context = bundleContext();
        ComponentContext cc = service(ComponentContext.class, (m, a) -> m.equals("getBundleContext") ? context : null);

        config.put("fr.gcs.client.enabled", true);
        config.put("instance_location", storage.getAbsolutePath());
        com.valbevan.fusionreactor.config.osgi.IConfiguration configuration = configuration(
                com.valbevan.fusionreactor.config.osgi.IConfiguration.class);
        EventAdmin eventAdmin = service(EventAdmin.class, (m, a) -> null);
        IFusionLoggerService fls = service(IFusionLoggerService.class, (m, a) -> {
            if (m.equals("log") && a.length == 2) {
                synchronized (transportLog) {
                    transportLog.add((String) a[1]);
                }
            }
            return m.equals("toLogQuotedString") ? "\"" + a[0] + "\"" : null;
        });
        ILicenseAccess licenseAccess = service(ILicenseAccess.class, (m, a) -> null);

        // a real measurement of this JVM, in the finished minute before this one
        long now = System.currentTimeMillis();
        heap = new NumericSeries(HEAP_SERIES, "Heap", "Heap", "heap used", "MB");
        heap.enableNumericAggregators(); // as the program's series publisher does
        Runtime rt = Runtime.getRuntime();
        heap.post(new NumericMetric((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024), now - 120000L));

        MetroService metroService = new MetroService();
        scr(metroService, "activate");
        TransactionSerializerService tss = new TransactionSerializerService();
        scr(tss, "activate", cc);
        DatapackExtensionHandler extensions = new DatapackExtensionHandler();
        extensions.activate(cc);
        DatapackGlobalMetricsTrackerComponent dpgmt = new DatapackGlobalMetricsTrackerComponent();
        dpgmt.bindMetroService(metroService);
        dpgmt.bindConfiguration(configuration);
        dpgmt.bindNotifier(service(INotificationService.class, (m, a) -> null));
        dpgmt.activate(cc);

        fetcher = new HttpFetcherService();
        scr(fetcher, "bindConfiguration", configuration);
        scr(fetcher, "activate", cc);
        DatapackTransportLogManager lm = new DatapackTransportLogManager();
        scr(lm, "bindFls", fls);
        manager = new DatapackTransportManager();
        scr(manager, "bindLm", lm);
        scr(manager, "bindEventAdmin", eventAdmin);
        scr(manager, "bindLicense", service(IODLicenseService.class, (m, a) -> null)); // the refusing licence stand-in's answers
        scr(manager, "bindCloudStateLogger", service(ICloudStateLogger.class, (m, a) -> null));
        scr(manager, "bindFls", fls);
        scr(manager, "activate", cc);
        hapi = new HAPIDatapackTransport();
        scr(hapi, "bindIConfiguration", configuration(com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class));
        scr(hapi, "bindHttpFetcherService", fetcher);
        scr(hapi, "bindLicenseAccessor", licenseAccess);
        scr(hapi, "activate", cc);

        final AtomicLong irmid = new AtomicLong();
        final ISignalConnector connector = service(ISignalConnector.class,
                (m, a) -> m.equals("getNextIrmid") ? String.valueOf(irmid.incrementAndGet()) : null);
        datapacks = new DatapackComponent();
        datapacks.bindFactory(service(ISignalConnectorFactory.class, (m, a) -> m.equals("getConnector") ? connector : null));
        datapacks.bindConfiguration(configuration);
        datapacks.bindMetroService(metroService);
        datapacks.bindProbi(service(IProbiAvailabilityHook.class, (m, a) -> null));
        datapacks.bindDpgmt(dpgmt);
        datapacks.bindDpExtensionHandler(extensions);
        // the manager's queue, as seen from the datapack component
        datapacks.bindTransporter(service(IDatapackTransportManager.class, (m, a) -> {
            if (m.equals("transport")) {
                queued.add(a);
            }
            return null;
        }));
        datapacks.bindTss(tss);
        datapacks.activate(cc);
    }

    @After
    public void stopComponents() throws Exception {
        if (datapacks != null) {
            datapacks.deactivate(null);
        }
        if (manager != null) {
            scr(manager, "deactivate", (Object) null);
        }
        if (fetcher != null) {
            scr(fetcher, "deactivate", (Object) null);
        }
        Metro.instance().deleteSeries(Pattern.compile(Pattern.quote(HEAP_SERIES)));
        if (storage != null) {
            storage.delete();
        }
        if (cloud != null) {
            cloud.close();
        }
        for (Map.Entry<String, String> p : savedProperties.entrySet()) {
            if (p.getValue() == null) {
                System.clearProperty(p.getKey());
            } else {
                System.setProperty(p.getKey(), p.getValue());
            }
        }
    }

    @Test
    public void aDatapackOfRealMetricsAndATransactionReachesTheCloud() throws Exception {
        BaseTransaction request = new BaseTransaction("WebRequest", true, true);
        request.setApplicationName(new ApplicationName("shop"));
        request.setDescription("GET /cart");
        request.close();
        // the transaction monitor tells the registered closed-transaction listeners
        ITransactionClosedListener listener = context.getService(context.getServiceReference(ITransactionClosedListener.class));
        listener.hasClosed(request);

        datapacks.run(new Date());
        assertEquals("one pack queued", 1, queued.size());
        DTMQueueEntry entry = new DTMQueueEntry((DatapackMessage) queued.get(0)[0], (Datapack) queued.get(0)[1]);
        // the transport is the registered one the manager tries
        IDatapackTransport transport = context.getService(context.getServiceReference(IDatapackTransport.class));
        assertEquals(cloud.getAddress() + CloudServer.INGEST_PATH, transport.getEndpoint());
        IHandlingResult result = transport.handle(entry, manager, 1);
        assertEquals(IHandlingResult.EState.TRANSPORT_HANDLED_PURGE, result.getState());

        assertEquals(1, cloud.getPushes().size());
        CloudServer.Push push = cloud.getPushes().get(0);
        assertEquals(entry.getDatapackMessage().getIrmid(), push.headers.get("x-fr-dp-id"));
        assertEquals(String.valueOf(entry.getDatapack().getTimestamp().getTime()), push.headers.get("x-fr-dp-ts"));
        assertEquals("datapack", push.body.get("type"));
        List<Map<String, Object>> apps = list(push.body.get("apps"));
        assertEquals(1, apps.size());
        assertEquals("shop", apps.get(0).get("name"));
        List<Map<String, Object>> txns = list(apps.get(0).get("txn_metrics"));
        assertEquals(1, txns.size());
        Map<String, Object> throughput = list(txns.get(0).get("txn_metric")).get(1);
        assertEquals("/txn/throughput", throughput.get("id"));
        assertEquals(1, ((Number) map(throughput.get("aggregate")).get("count")).intValue());

        Map<String, Object> heapMetric = null;
        for (Map<String, Object> metric : list(map(push.body.get("globals")).get("metrics"))) {
            if (HEAP_SERIES.equals(metric.get("id"))) {
                heapMetric = metric;
            }
        }
        assertNotNull("the heap measurement is in the pack", heapMetric);
        assertEquals(heap.getMetrics().getSum(), ((Number) map(heapMetric.get("aggregate")).get("sum")).doubleValue(), 0);
        // the transport log records the pack as handed over
        synchronized (transportLog) {
            assertTrue(transportLog.toString(), transportLog.size() == 1 && transportLog.get(0).contains(" INDETERMINATE "
                    + entry.getDatapackMessage().getIrmid() + " "));
        }
    }

    @Test
    public void aRefusingServiceKeepsThePackAndSetsTheEmbargo() throws Exception {
        datapacks.run(new Date());
        DTMQueueEntry entry = new DTMQueueEntry((DatapackMessage) queued.get(0)[0], (Datapack) queued.get(0)[1]);
        cloud.refuse(503, "120");
        IHandlingResult result = hapi.handle(entry, manager, 1);
        assertEquals(IHandlingResult.EState.TRANSPORT_FAILED_CONTINUE, result.getState());
        assertEquals(120L, result.getEmbargoTime());
        assertTrue(result.getReceipt(), result.getReceipt().contains("status=503"));
        assertEquals(0, cloud.getPushes().size());

        cloud.refuse(-1, null);
        IHandlingResult retried = hapi.handle(entry, manager, 1);
        assertEquals(retried.getReceipt(), IHandlingResult.EState.TRANSPORT_HANDLED_PURGE, retried.getState());
        assertEquals(1, cloud.getPushes().size());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    private void setProperty(String key, String value) {
        if (!savedProperties.containsKey(key)) {
            savedProperties.put(key, System.getProperty(key));
        }
        System.setProperty(key, value);
    }

    /**
     * The framework's service registry as the components use it: registering, looking up by class, and the bundles
     * of the client (with its entries) and of the signal API (with its resources).
     */
    private BundleContext bundleContext() {
        final Map<Object, Object[]> services = new java.util.LinkedHashMap<Object, Object[]>();
        final Map<Object, Object> references = new java.util.IdentityHashMap<Object, Object>();
        final Bundle client = bundle("fr-gcs-client-bundle");
        final Bundle[] bundles = { client, bundle("fr-gcs-signal-api") };
        return service(BundleContext.class, (m, a) -> {
            switch (m) {
            case "registerService": {
                final Object key = new Object();
                String name = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                synchronized (services) {
                    services.put(key, new Object[] { name, a[1] });
                }
                return service(org.osgi.framework.ServiceRegistration.class, (m2, a2) -> {
                    if (m2.equals("unregister")) {
                        synchronized (services) {
                            services.remove(key);
                        }
                    }
                    return null;
                });
            }
            case "getServiceReference": {
                String name = a[0] instanceof Class ? ((Class<?>) a[0]).getName() : String.valueOf(a[0]);
                synchronized (services) {
                    for (Object[] s : services.values()) {
                        if (s[0].equals(name)) {
                            Object reference = service(org.osgi.framework.ServiceReference.class, (m2, a2) -> null);
                            references.put(reference, s[1]);
                            return reference;
                        }
                    }
                }
                return null;
            }
            case "getService":
                synchronized (services) {
                    return references.get(a[0]);
                }
            case "createFilter":
                return org.osgi.framework.FrameworkUtil.createFilter((String) a[0]);
            case "getBundle":
                return client;
            case "getBundles":
                return bundles;
            default:
                return null;
            }
        });
    }

    private Bundle bundle(final String symbolicName) {
        return service(Bundle.class, (m, a) -> {
            if (m.equals("getSymbolicName")) {
                return symbolicName;
            }
            if (m.equals("getEntry") || m.equals("getResource")) {
                return getClass().getClassLoader().getResource((String) a[0]);
            }
            return null;
        });
    }

    /** Calls a bind, activate or deactivate method of a component as SCR does. */
    private static void scr(Object component, String name, Object... args) throws Exception {
        for (Method m : component.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(component, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The instance configuration: the values set in the test, else the default asked for. */
    private <T> T configuration(Class<T> type) {
        return service(type, (m, a) -> {
            Object value = a == null ? null : config.get(a[0]);
            if (value == null && a != null && a.length > 1) {
                return a[1];
            }
            if (m.startsWith("getBoolean")) {
                return value != null && (Boolean) value;
            }
            return value == null ? null : String.valueOf(value);
        });
    }

    private interface Answer {
        Object call(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(DatapackPushTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object r = answer.call(m.getName(), a);
            if (r == null && m.getReturnType().isPrimitive()) {
                Class<?> t = m.getReturnType();
                return t == boolean.class ? Boolean.FALSE : t == void.class ? null : t == long.class ? (Object) 0L
                        : t == int.class ? (Object) 0 : t == double.class ? (Object) 0.0 : t == float.class ? (Object) 0f : null;
            }
            return r;
        });
    }
}
