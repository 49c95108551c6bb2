package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.docker.impl.MachineInfoImpl;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.HitCountCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.UpCollector;
import com.valbevan.fusionreactor.plugins.metrics.api.Hit;
import com.valbevan.fusionreactor.plugins.metrics.api.HitCount;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.AvailableBytesSeriesCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.BufferPoolSeriesCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.ITrackedSeriesCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.PoolMemorySeriesCollector;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleGaugeBuilder;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack.GlobalMetricsTrackerComponent;
import com.valbevan.fusionreactor.plugin.toolkit.http.HttpFetcherService;
import com.valbevan.fusionreactor.plugin.toolkit.thread.SchedulerService;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.TreeMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import stubs.receivers.RemoteWriteReceiver;

/**
 * The metrics remote-write request: every collected sample becomes a time series carrying the
 * instance labels; the request is read back with a descriptor of Prometheus' remote.proto messages.
 */
public class PrometheusRemoteWriteShipperTest {

    private static RemoteWriteReceiver receiver;

    /** The shipper reads its endpoint and rates once, when its class loads. */
    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = new RemoteWriteReceiver();
        System.setProperty("fr.observability.metric.prometheus.remotewrite.endpoint", receiver.url());
        System.setProperty("fr.observability.metric.prometheus.remotewrite.collect.rate", "300");
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.close();
        CollectorRegistry.defaultRegistry.clear();
    }

    /** Calls a bind, activate or deactivate method of a component, as Felix SCR does. */
    private static void scr(Object component, String name, Object arg) throws Exception {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1
                        && (arg == null || m.getParameterTypes()[0].isInstance(arg))) {
                    m.setAccessible(true);
                    m.invoke(component, arg);
                    return;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The context of the plugin bundle: its entries are the resources of part 049. */
    private static ComponentContext bundleContext() {
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(root, "049_internal").isDirectory()) {
            root = root.getParentFile();
        }
        final File resources = new File(root, "049_internal/src/main/resources");
        final Object[] bundle = new Object[1];
        bundle[0] = Proxy.newProxyInstance(PrometheusRemoteWriteShipperTest.class.getClassLoader(),
                new Class<?>[] { ComponentContext.class, BundleContext.class, Bundle.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBundleContext": case "getBundle": return proxy;
                        case "getEntry": return new File(resources, (String) args[0]).toURI().toURL();
                        default: return null;
                    }
                });
        return (ComponentContext) bundle[0];
    }

    /** A series of the metric store, aggregated by the minute. */
    private static NumericSeries series(String id) {
        NumericSeries series = new NumericSeries(id, id, id, "test " + id, "");
        series.enableNumericAggregators();
        return series;
    }

    /** Posts the values into a minute that is over. */
    private static void post(NumericSeries series, double... values) {
        long minute = (System.currentTimeMillis() / 60000 - 2) * 60000;
        for (double value : values) {
            series.post(new Metric<Number>(value, minute + 1000));
        }
    }

    @Test
    public void trackedSeriesAreRemoteWrittenToTheReceiver() throws Exception {
        NumericSeries[] series = { series("/com/valbevan/fusionreactor/apm/memory/heap/used"),
                series("/transit/txntracker/WebRequest/history/activity"),
                // matched by no pattern of series.txt (and a name the Prometheus naming cannot take)
                series("/com/valbevan/fusionreactor/sessions/total") };

        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("name", "tomcat1");
        conf.put("hostname", "web01");
        Object configuration = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IConfiguration.class,
                com.valbevan.fusionreactor.config.osgi.IConfiguration.class }, (proxy, method, args) ->
                conf.containsKey((String) args[0]) ? conf.get((String) args[0]) : args.length > 1 ? args[1] : null);
        // the licence as the stand-in licence service answers: no key, not found
        Map<String, Object> unlicensed = new HashMap<String, Object>();
        unlicensed.put("getState", LicenseState.NOTFOUND);
        unlicensed.put("isCloud", false);
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("getSessionId", "session-1");

        MetroService metro = new MetroService();
        GlobalMetricsTrackerComponent tracker = new GlobalMetricsTrackerComponent();
        SchedulerService scheduler = new SchedulerService();
        HttpFetcherService http = new HttpFetcherService();
        PrometheusRemoteWriteShipper shipper = new PrometheusRemoteWriteShipper();
        scr(tracker, "bindMetroService", metro);
        scr(tracker, "bindConfiguration", configuration);
        scr(tracker, "activate", bundleContext());
        scr(scheduler, "activate", null);
        scr(http, "bindConfiguration", configuration);
        scr(http, "activate", null);
        scr(shipper, "bindHttpService", http);
        scr(shipper, "bindScheduler", scheduler);
        scr(shipper, "bindConfiguration", configuration);
        scr(shipper, "bindLicense", stub(ILicense.class, unlicensed));
        scr(shipper, "bindSessionProvider", stub(ISessionProvider.class, session));
        scr(shipper, "bindMachineInfo", new MachineInfoImpl());
        scr(shipper, "activate", bundleContext());
        try {
            assertEquals("unlicensed, nothing is shipped", ITelemetryShipper.EnabledState.DISABLED_LICENSE, shipper.getEnabledState());
            assertEquals("[/com/valbevan/fusionreactor/apm/memory/heap/used, /transit/txntracker/WebRequest/history/activity]",
                    new TreeMap<String, Object>(toMap(tracker.getTrackedSeries())).keySet().toString());

            // data for the minute after the collector registered (registering collects once)
            post(series[0], 100, 300);
            post(series[1], 4);
            post(series[2], 9);
            // the framework's call once the licence check passes
            shipper.licenseChanged(null, new License("KEY-7", LicenseState.ACTIVE, true));
            Map<String, RemoteWriteReceiver.TimeSeries> byName = new HashMap<String, RemoteWriteReceiver.TimeSeries>();
            long deadline = System.currentTimeMillis() + 15000;
            while (byName.size() < 4 && System.currentTimeMillis() < deadline) {
                receiver.awaitRequests(receiver.writes().size() + 1, 500);
                for (RemoteWriteReceiver.TimeSeries one : receiver.series()) {
                    byName.put(one.name(), one);
                }
            }
            assertEquals(new HashSet<String>(Arrays.asList("jvm_memory_bytes_used", "txn_history_activity",
                    "txn_history_activity_cnt", "txn_history_activity_sum")), byName.keySet());
            RemoteWriteReceiver.TimeSeries heap = byName.get("jvm_memory_bytes_used");
            assertEquals(200.0d, heap.samples().get(0)[0], 0.0d);
            assertEquals("heap", heap.labels().get("area"));
            assertEquals("tomcat1", heap.labels().get("job"));
            assertEquals("web01", heap.labels().get("instance"));
            assertEquals("KEY-7", heap.labels().get("auth_token"));
            assertEquals("WebRequest", byName.get("txn_history_activity").labels().get("flavor"));
            assertEquals(1.0d, byName.get("txn_history_activity_cnt").samples().get(0)[0], 0.0d);
            assertEquals("snappy", receiver.writes().get(0).header("Content-Encoding"));
            assertEquals("application/x-protobuf", receiver.writes().get(0).header("Content-Type"));
        } finally {
            scr(shipper, "deactivate", null);
            scr(tracker, "deactivate", null);
            scr(http, "deactivate", null);
            scr(scheduler, "deactivate", null);
        }
    }

    private static Map<String, Object> toMap(List<String> keys) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : keys) {
            map.put(key, key);
        }
        return map;
    }

    private static Object stub(Class<?> type, final Map<String, Object> answers) {
        return Proxy.newProxyInstance(PrometheusRemoteWriteShipperTest.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.containsKey(method.getName()) || args == null
                        ? answers.get(method.getName())
                        : answers.containsKey((String) args[0]) ? answers.get((String) args[0]) : args[1]);
    }

    private static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type, String typeName,
            boolean repeated) {
        FieldDescriptorProto.Builder field = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL);
        return (typeName == null ? field : field.setTypeName(typeName)).build();
    }

    /** WriteRequest of Prometheus' remote.proto / types.proto. */
    private static Descriptor writeRequestType() throws Exception {
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("remote.proto").setPackage("prometheus").setSyntax("proto3")
                .addMessageType(DescriptorProto.newBuilder().setName("WriteRequest")
                        .addField(field("timeseries", 1, FieldDescriptorProto.Type.TYPE_MESSAGE, ".prometheus.TimeSeries", true)))
                .addMessageType(DescriptorProto.newBuilder().setName("TimeSeries")
                        .addField(field("labels", 1, FieldDescriptorProto.Type.TYPE_MESSAGE, ".prometheus.Label", true))
                        .addField(field("samples", 2, FieldDescriptorProto.Type.TYPE_MESSAGE, ".prometheus.Sample", true)))
                .addMessageType(DescriptorProto.newBuilder().setName("Label")
                        .addField(field("name", 1, FieldDescriptorProto.Type.TYPE_STRING, null, false))
                        .addField(field("value", 2, FieldDescriptorProto.Type.TYPE_STRING, null, false)))
                .addMessageType(DescriptorProto.newBuilder().setName("Sample")
                        .addField(field("value", 1, FieldDescriptorProto.Type.TYPE_DOUBLE, null, false))
                        .addField(field("timestamp", 2, FieldDescriptorProto.Type.TYPE_INT64, null, false)))
                .build();
        return FileDescriptor.buildFrom(file, new FileDescriptor[0]).findMessageTypeByName("WriteRequest");
    }

    private static Object get(Object message, String field) {
        DynamicMessage m = (DynamicMessage) message;
        return m.getField(m.getDescriptorForType().findFieldByName(field));
    }

    @Test
    public void collectedSamplesBecomeLabelledTimeSeries() throws Exception {
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("name", "tomcat1");
        conf.put("hostname", "web01");
        conf.put("server.start.time", 1234L);
        IConfiguration configuration = (IConfiguration) stub(IConfiguration.class, conf);
        Map<String, Object> licence = new HashMap<String, Object>();
        licence.put("getLicenseKey", "KEY-1");
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("getClientId", null);
        CollectorUtils.initRequiredLabels(configuration, (ILicense) stub(ILicense.class, licence), new MachineInfoImpl(),
                (ISessionProvider) stub(ISessionProvider.class, session));

        CollectorRegistry registry = new CollectorRegistry();
        registry.register(new UpCollector(configuration));
        Gauge.build("app_queue", "queue").labelNames("queue", "empty").register(registry).labels("orders", "").set(7);

        byte[] bytes = PrometheusRemoteWriteShipper.createRemoteWriteRequest(1700000000000L, registry).toByteArray();
        List<?> series = (List<?>) get(DynamicMessage.parseFrom(writeRequestType(), bytes), "timeseries");
        assertEquals(2, series.size());

        Map<String, Map<String, String>> byName = new HashMap<String, Map<String, String>>();
        for (Object one : series) {
            Map<String, String> labels = new LinkedHashMap<String, String>();
            for (Object label : (List<?>) get(one, "labels")) {
                labels.put((String) get(label, "name"), (String) get(label, "value"));
            }
            byName.put(labels.get("__name__"), labels);
            Object sample = ((List<?>) get(one, "samples")).get(0);
            assertEquals(1700000000000L, get(sample, "timestamp"));
            assertEquals(labels.get("__name__").equals("up") ? 1.0d : 7.0d, (Double) get(sample, "value"), 0.0d);
        }
        assertEquals("[__name__, job, instance, fusionreactor, auth_token, docker, client_id, start_ts]",
                byName.get("up").keySet().toString());
        assertEquals("KEY-1", byName.get("up").get("auth_token"));
        assertEquals("false", byName.get("up").get("docker"));
        assertEquals("client_id_not_found", byName.get("up").get("client_id"));
        assertEquals("1234", byName.get("up").get("start_ts"));
        // a label with an empty value is left out
        assertEquals("orders", byName.get("app_queue").get("queue"));
        assertTrue(!byName.get("app_queue").containsKey("empty"));
    }

    @Test
    public void anAppsCpuAndMemoryTotalsCoverEveryHit() throws Exception {
        // twelve hits of one app, more than the ten per source that the database series keep
        final List<HitCount> hits = new ArrayList<HitCount>();
        for (int i = 0; i < 12; i++) {
            hits.add(new HitCount(new Hit("shop", "db", "SELECT", "items", null), new BaseTransaction("WebRequest", true, true)) {
                @Override
                public long getCPU() {
                    return 2;
                }

                @Override
                public long getMem() {
                    return 3;
                }
            });
        }
        IHitCountService service = (IHitCountService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IHitCountService.class }, (proxy, method, args) -> Collections.singletonMap("shop", hits));
        List<Collector.MetricFamilySamples> samples = new ArrayList<Collector.MetricFamilySamples>();
        new HitCountCollector(service).collectAppCounts(samples, 0);
        Map<String, Double> byName = new HashMap<String, Double>();
        for (Collector.MetricFamilySamples family : samples) {
            byName.put(family.name, family.samples.get(0).value);
        }
        assertEquals(24.0d, byName.get("app_cpu"), 0.0d);
        assertEquals(36.0d, byName.get("app_memory"), 0.0d);
    }

    @Test
    public void seriesNamesAreConvertedToPrometheusNames() {
        Map<String, String> tags = new HashMap<String, String>();
        assertEquals("jvm_memory_pool_bytes_used",
                PromUtils.convertFRSeriesToNicePrometheusSeries("/com/valbevan/fusionreactor/apm/memory/pool/G1 Eden Space/used", tags));
        assertEquals("G1 Eden Space", tags.get("pool"));

        tags.clear();
        assertEquals("fr_system_cpu_seconds_total",
                PromUtils.convertFRSeriesToNicePrometheusSeries("/com/valbevan/fusionreactor/apm/cpu/wait/seconds/total", tags));
        assertEquals("iowait", tags.get("mode"));

        tags.clear();
        assertEquals("app_WebRequest_cnt", PromUtils.convertFRSeriesToNicePrometheusSeries("/app/WebRequest/404_cnt", tags));
        assertEquals("404", tags.get("status"));

        assertEquals("app_txn_WebRequest_time", PromUtils.convertFRSeriesToNicePrometheusSeries("/txn/WebRequest/time/total", tags));
        assertEquals("my_series_1", PromUtils.makeSeriesName("9_my-series.1"));
        assertEquals("a_b_c", PromUtils.sanitiseLabelName("1a-b.c"));
        assertEquals("_x", PromUtils.sanitiseLabelName("__x"));
        assertEquals("a\\\\+b", PromUtils.escapeLiteralOrValue("a+b"));
        assertTrue(PromUtils.addCountSumForSeries("/app/x") && !PromUtils.addCountSumForSeries("up"));
    }

    @Test
    public void trackedSeriesNameTheirPoolAndDevice() {
        Map<String, Object> none = new HashMap<String, Object>();
        none.put("getClientId", "client-1");
        com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils.createRequiredAttributes(
                (IConfiguration) stub(IConfiguration.class, new HashMap<String, Object>()), new MachineInfoImpl(),
                (ISessionProvider) stub(ISessionProvider.class, none));
        final List<Attributes> recorded = new ArrayList<Attributes>();
        final Object[] builder = new Object[1];
        builder[0] = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Meter.class, DoubleGaugeBuilder.class, ObservableDoubleMeasurement.class }, (proxy, method, args) -> {
                    if (method.getName().equals("record")) {
                        recorded.add((Attributes) args[1]);
                    }
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
        ITrackedSeriesCollector[] collectors = { new PoolMemorySeriesCollector(), new BufferPoolSeriesCollector(),
                new AvailableBytesSeriesCollector() };
        String[] series = { "/com/valbevan/fusionreactor/apm/memory/pool/G1 Eden Space/used",
                "/com/valbevan/fusionreactor/buffer/pool/Direct/used", "/com/valbevan/fusionreactor/disk/io/avail/sda1" };
        for (int i = 0; i < collectors.length; i++) {
            collectors[i].registerMetricsWithMeter((Meter) builder[0]);
            assertTrue(collectors[i].matches(series[i]));
            collectors[i].collectOtlp(series[i], new AggregatePackage(1, 1, 1, 1, 1), 1);
        }
        assertEquals("G1 Eden Space", recorded.get(0).get(AttributeConstants.POOL_KEY));
        assertEquals("direct", recorded.get(1).get(AttributeConstants.POOL_KEY));
        assertEquals("sda1", recorded.get(recorded.size() - 1).get(AttributeConstants.DEVICE_KEY));
        assertEquals("client-1", recorded.get(0).get(AttributeConstants.METRICS_CLIENT_ID_KEY));
    }
}

