package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.sun.management.GarbageCollectionNotificationInfo;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongCounterBuilder;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.Test;

/**
 * The allocation counter turns the pool usage reported by GC notifications into allocated bytes.
 */
public class JvmMemoryPoolAllocationCollectorTest {

    /** Builds composite data whose item types follow the values: Long, String, composite or tabular. */
    private static CompositeData data(Object... namesAndValues) throws OpenDataException {
        int n = namesAndValues.length / 2;
        String[] names = new String[n];
        OpenType<?>[] types = new OpenType<?>[n];
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            names[i] = (String) namesAndValues[2 * i];
            values[i] = namesAndValues[2 * i + 1];
            types[i] = values[i] instanceof Long ? SimpleType.LONG : values[i] instanceof String ? SimpleType.STRING
                    : values[i] instanceof CompositeData ? ((CompositeData) values[i]).getCompositeType()
                    : ((TabularData) values[i]).getTabularType();
        }
        return new CompositeDataSupport(new CompositeType("t", "t", names, names, types), names, values);
    }

    private static TabularData usage(String pool, long used) throws OpenDataException {
        CompositeData row = data("key", pool, "value", data("committed", used, "init", 0L, "max", -1L, "used", used));
        TabularData map = new TabularDataSupport(new TabularType("m", "m", row.getCompositeType(), new String[] { "key" }));
        map.put(row);
        return map;
    }

    @Test
    public void aPoolReportedByTwoCollectorsIsCountedOnce() throws Exception {
        final List<NotificationListener> listeners = new ArrayList<>();
        GarbageCollectorMXBean bean = (GarbageCollectorMXBean) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { GarbageCollectorMXBean.class, NotificationEmitter.class }, (p, method, args) -> {
                    if (method.getName().equals("addNotificationListener")) {
                        listeners.add((NotificationListener) args[0]);
                    }
                    return null;
                });
        final long[] allocated = new long[1];
        Meter meter = (Meter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Meter.class, LongCounterBuilder.class, LongCounter.class }, (p, method, args) -> {
                    if (method.getName().equals("add")) {
                        allocated[0] += (Long) args[0];
                    }
                    return method.getReturnType().isInstance(p) ? p : null;
                });
        // the common attributes are otherwise only built from the licence at start-up
        Field common = CollectorUtils.class.getDeclaredField("requiredAttrsPrometheus");
        common.setAccessible(true);
        if (common.get(null) == null) {
            common.set(null, Attributes.empty());
        }
        JvmMemoryPoolAllocationCollector.registerOtlp(Arrays.asList(bean, bean), null, meter);

        // a young and an old collection, each reporting the old pool unchanged at 100 bytes
        Notification gc = new Notification(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION, bean, 1);
        gc.setUserData(data("gcName", "g", "gcAction", "a", "gcCause", "c", "gcInfo", data("id", 1L, "startTime", 0L,
                "endTime", 0L, "duration", 0L, "memoryUsageBeforeGc", usage("old", 100), "memoryUsageAfterGc", usage("old", 100))));
        listeners.get(0).handleNotification(gc, null);
        listeners.get(1).handleNotification(gc, null);
        assertEquals(100L, allocated[0]);
    }
}
