/*
 * Counts bytes allocated in each JVM memory pool by listening for garbage-collection notifications
 * rather than polling. registerOtlp checks that GarbageCollectionNotificationInfo can be loaded
 * and creates a synchronous long counter. It then attaches one
 * AllocationCountingNotificationListener to every GC bean that emits notifications, with a filter
 * that passes only GC notifications. On each notification, the listener compares each pool's usage
 * before the GC with the usage it remembered after the previous GC, adds the positive growth to
 * the counter tagged by pool, and stores the new after-GC usage. The returned list holds one
 * closeable per attached bean.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.osgi.service.log.LogService;

public class JvmMemoryPoolAllocationCollector {
    /**
     * The bean list must be non-null; beans that are not NotificationEmitters are skipped
     * silently, and an empty result means nothing was attached.
     */
    public static List<AutoCloseable> registerOtlp(List<GarbageCollectorMXBean> beans, LogService logger,
            Meter otelMeter) {
        // The class check runs before any instrument is created, so on a JVM lacking this class
        // nothing is registered and the caller receives an empty list.
        if (!isNotificationClassPresent()) {
            if (logger != null)
                logger.log(LogService.LOG_DEBUG, "Notification class not present - JvmMemoryPoolAllocationCollector");
            return Collections.emptyList();
        }

        // Unlike the other collectors, this is a synchronous counter: values are pushed from the
        // listener when a GC happens, so the counter moves only after collections.
        final LongCounter metric = otelMeter.counterBuilder("jvm_memory_pool_allocated_bytes_total")
                .setUnit("bytes")
                .setDescription(
                        "Total bytes allocated in a given JVM memory pool. Only updated after GC,not continuously.")
                .build();

        // cache attributes since there should only be a few names
        Map<String, Attributes> sharedAttributesCache = new ConcurrentHashMap<>();

        List<AutoCloseable> closeables = new ArrayList<>();
        // All collector beans share one listener, so one last-usage map covers every GC. The
        // returned closeables detach it from the beans one by one.
        AllocationCountingNotificationListener listener = new AllocationCountingNotificationListener(metric,
                sharedAttributesCache, logger);
        for (GarbageCollectorMXBean gcBean : beans) {
            if (!(gcBean instanceof NotificationEmitter)) {
                continue;
            }
            NotificationEmitter emitter = (NotificationEmitter) gcBean;
            // GC_FILTER lets only garbage-collection notifications reach handleNotification, and
            // the null handback is passed through unused.
            emitter.addNotificationListener(listener, AllocationCountingNotificationListener.GC_FILTER, null);
            // Removal uses the single-argument overload, which detaches every registration of this
            // listener from that emitter.
            closeables.add(() -> emitter.removeNotificationListener(listener));
        }
        return closeables;
    }

    private static class AllocationCountingNotificationListener implements NotificationListener {
        /**
         * Compares the notification type string, so other notifications from the emitter never
         * reach the listener.
         */
        private static final NotificationFilter GC_FILTER = notification -> notification.getType()
                .equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);

        /**
         * Holds each pool's used bytes as of the end of the last GC seen by this listener. It is a
         * plain HashMap, accessed only inside the synchronized handleNotification.
         */
        private final Map<String, Long> lastMemoryUsage = new HashMap<>();
        private final LongCounter metric;
        private final Map<String, Attributes> sharedAttributesCache;
        private final LogService logger;

        public AllocationCountingNotificationListener(
                LongCounter metric,
                Map<String, Attributes> sharedAttributesCache, LogService logger) {
            this.metric = metric;
            this.sharedAttributesCache = sharedAttributesCache;
            this.logger = logger;
        }

        /**
         * Synchronized so that notifications from the different beans sharing this listener read
         * and update lastMemoryUsage one at a time.
         */
        @Override
        public synchronized void handleNotification(Notification notification, Object handback) {
            try {
                GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(
                        (CompositeData) notification.getUserData());
                GcInfo gcInfo = info.getGcInfo();
                Map<String, MemoryUsage> memoryUsageBeforeGc = gcInfo.getMemoryUsageBeforeGc();
                Map<String, MemoryUsage> memoryUsageAfterGc = gcInfo.getMemoryUsageAfterGc();
                for (Map.Entry<String, MemoryUsage> entry : memoryUsageBeforeGc.entrySet()) {
                    String memoryPool = entry.getKey();

                    long before = entry.getValue().getUsed();
                    // A pool that is present before the GC but absent from the after-GC map throws
                    // here, and the catch below then drops the remaining pools of this
                    // notification.
                    long after = Objects.requireNonNull(memoryUsageAfterGc.get(memoryPool)).getUsed();
                    // The first time a pool is seen, last is 0, so all of its before-GC usage
                    // counts as allocation.
                    long last = getAndSet(lastMemoryUsage, memoryPool, after);

                    // Allocations outside GC are measured in this delta
                    long diff1 = (before - last);
                    // Allocations during the GC are measured in this delta
                    long diff2 = (after - before);

                    // A negative delta is clamped to zero, for example when usage before this GC
                    // is below the level left by the previous one.
                    if (diff1 < 0) {
                        diff1 = 0;
                    }
                    if (diff2 < 0) {
                        diff2 = 0;
                    }
                    // Example: the previous GC left 40 MB, and this GC saw 100 MB before and 10 MB
                    // after. Then diff1 = 100 - 40 = 60, and diff2 = 10 - 100 = -90, which is
                    // clamped to 0. So 60 MB is added, and 10 MB is stored for the next
                    // notification.
                    long increase = diff1 + diff2;
                    // Zero increases are not recorded, and a pool's attribute set is created
                    // lazily on its first positive increase.
                    if (increase > 0) {
                        Attributes attributes = sharedAttributesCache.computeIfAbsent(memoryPool,
                                pool -> CollectorUtils.withAttributePrometheus(AttributeConstants.POOL_KEY, pool));
                        metric.add(increase, attributes);
                    }
                }
            } catch (Throwable t) {
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "error collecting JvmMemoryPoolAllocation", t);
            }
        }

        /**
         * Stores the value and returns the previous value for the key, treating a never-seen key
         * as 0.
         */
        private static long getAndSet(Map<String, Long> map, String key, long value) {
            Long last = map.put(key, value);
            return (last == null) ? 0 : last;
        }
    }

    /**
     * Loads the class without initializing it, using this class's loader; only
     * ClassNotFoundException is treated as absence.
     */
    private static boolean isNotificationClassPresent() {
        try {
            Class.forName("com.sun.management.GarbageCollectionNotificationInfo", false,
                    JvmMemoryPoolAllocationCollector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
