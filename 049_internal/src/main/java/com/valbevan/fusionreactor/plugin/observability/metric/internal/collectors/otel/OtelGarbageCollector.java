/*
 * Records each JVM garbage collection as a duration sample in an OpenTelemetry histogram, driven
 * by JMX notifications rather than by polling. Registration attaches one listener per collector
 * bean that can emit notifications, and every listener shares the histogram and one attribute
 * cache. Each notification is filtered to garbage collection events, decoded, converted to seconds
 * and recorded with the collector name and action. The cause is added as well when the system
 * property enables it. The returned list holds one closeable per attached listener, and each
 * closeable removes its own listener.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.sun.management.GarbageCollectionNotificationInfo;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.semconv.JvmAttributes;
import io.opentelemetry.semconv.incubating.JvmIncubatingAttributes;

import java.lang.management.GarbageCollectorMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.osgi.service.log.LogService;

public class OtelGarbageCollector {

    /**
     * Bucket boundary advice in seconds. For example, a 50 ms pause (0.05 s) falls between the
     * first two boundaries, 0.01 and 0.1.
     */
    private static final List<Double> GC_DURATION_BUCKETS = Collections.unmodifiableList(Arrays.asList(
            0.01, 0.1, 1d, 10d
    ));


    /**
     * Set whether the GC cause is recorded as an attribute or not.
     */
    private final static boolean CAPTURE_GC_CAUSE = Boolean.getBoolean("fr.observability.metric.capture_gc_cause");

    public static List<AutoCloseable> registerOtlp(List<GarbageCollectorMXBean> beans, LogService logger, Meter otelMeter) {
        // When the class is absent, no histogram is created and an empty list is returned, so
        // callers have nothing to close.
        if (!isNotificationClassPresent()) {
            if (logger != null)
                logger.log(LogService.LOG_DEBUG, "Notification class not present - OtelGarbageCollector");
            return Collections.emptyList();
        }

        DoubleHistogram gcDuration = otelMeter.histogramBuilder("jvm.gc.duration")
                .setDescription("Duration of JVM garbage collection actions.")
                .setUnit("s")
                .setExplicitBucketBoundariesAdvice(GC_DURATION_BUCKETS)
                .build();

        /*
         * The low cardinality of these fields means we can cache the common combinations of name and action
         * then resolving the common attributes instance forever. If the gc cause is also included then
         * this may result in an extra key, but we will still reuse instances as we keep getting the same
         * values from the gc notifications.
         */
        Map<String, Attributes> sharedAttributesCache = new ConcurrentHashMap<>();

        List<AutoCloseable> closeables = new ArrayList<>();
        for (GarbageCollectorMXBean gcBean : beans) {
            // Beans that cannot emit notifications are skipped without a closeable, so the list
            // may be shorter than the bean list, or empty.
            if (!(gcBean instanceof NotificationEmitter)) {
                continue;
            }
            NotificationEmitter emitter = (NotificationEmitter) gcBean;
            final GcNotificationListener listener = new GcNotificationListener(gcDuration, sharedAttributesCache, logger);
            // The filter lets only garbage collection notifications through, and no handback
            // object is passed.
            emitter.addNotificationListener(listener, GcNotificationListener.GC_FILTER, null);
            // Removal is by listener instance, so this exact listener object must be kept.
            closeables.add(() -> emitter.removeNotificationListener(listener));
        }
        return closeables;
    }

    private static class GcNotificationListener implements NotificationListener {
        /**
         * Compares the notification type exactly against the garbage collection notification type
         * constant.
         */
        private static final NotificationFilter GC_FILTER =
                notification -> notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);

        private final DoubleHistogram gcDuration;
        /**
         * Shared by all listeners, whose notifications may arrive on different threads, hence the
         * concurrent map that registerOtlp creates.
         */
        private final Map<String, Attributes> sharedAttributesCache;
        private final LogService logger;

        public GcNotificationListener(DoubleHistogram gcDuration, Map<String, Attributes> sharedAttributesCache, LogService logger) {
            this.gcDuration = gcDuration;
            this.sharedAttributesCache = sharedAttributesCache;
            this.logger = logger;
        }

        @Override
        public void handleNotification(Notification notification, Object ignored) {
            try {
                // The user data of a garbage collection notification is CompositeData, and
                // decoding it needs the class that isNotificationClassPresent checks for.
                GarbageCollectionNotificationInfo notificationInfo =
                        GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
                String gcName = notificationInfo.getGcName();
                String gcAction = notificationInfo.getGcAction();

                // GcInfo gives the duration in milliseconds, and it is turned into seconds to
                // match the histogram's unit.
                double duration = CollectorUtils.millisToSeconds(notificationInfo.getGcInfo().getDuration());

                Attributes attrs;
                if (CAPTURE_GC_CAUSE) {
                    String gcCause = notificationInfo.getGcCause();
                    // computeIfAbsent builds the attributes only for the first notification with a
                    // given key. For example, name "N", action "A" and cause "C" give the key
                    // "N/A/C".
                    attrs = sharedAttributesCache.computeIfAbsent(gcName + "/" + gcAction + "/" + gcCause, key ->
                            CollectorUtils.withAttribute(
                                    JvmAttributes.JVM_GC_NAME, gcName,
                                    JvmAttributes.JVM_GC_ACTION, gcAction,
                                    JvmIncubatingAttributes.JVM_GC_CAUSE, gcCause
                            ));
                } else {
                    // Without the cause, the key is only name and action, for example "N/A".
                    attrs = sharedAttributesCache.computeIfAbsent(gcName + "/" + gcAction, key ->
                            CollectorUtils.withAttribute(
                                    JvmAttributes.JVM_GC_NAME, gcName,
                                    JvmAttributes.JVM_GC_ACTION, gcAction
                            ));
                }
                gcDuration.record(duration, attrs);
            } catch (Throwable t) {
                // Failures are logged and swallowed so the notification thread is not disturbed
                // and later notifications are still recorded.
                if (logger != null)
                    logger.log(LogService.LOG_ERROR, "failed to collect OtelGarbageCollector", t);
            }
        }
    }

    /**
     * Checks whether the proprietary GarbageCollectionNotificationInfo class can be loaded.
     */
    private static boolean isNotificationClassPresent() {
        try {
            // Loads the class without initialising it, and only ClassNotFoundException leads to
            // false.
            Class.forName("com.sun.management.GarbageCollectionNotificationInfo", false, OtelGarbageCollector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
