package com.valbevan.fusionreactor.plugin.probi.impl;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.probi.IGarbageCollectionMemory;
import com.valbevan.fusionreactor.plugin.probi.IProbiAvailabilityHook;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.toolkit.thread.DriftAwareThread;
import com.valbevan.fusionreactor.plugin.toolkit.thread.ITimerTask;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The probe engine ("probi"): once a second it asks every registered {@link ISampler} service
 * whether it is due, and samples the due ones into the metric store (Metro). A value posted for a
 * series that does not exist yet creates a plain numeric series of that id. A sampler that throws
 * is logged (log "probi") and asked again next time.
 * <p>
 * While it runs it is also the {@link IProbiAvailabilityHook}, and the
 * {@link IGarbageCollectionMemory}: it listens to the garbage collection notifications of the JVM
 * and adds up the memory each collection freed.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ IProbiAvailabilityHook.class, IGarbageCollectionMemory.class })
public class ProbiEngine implements IProbiAvailabilityHook, IGarbageCollectionMemory {

    private static final String LOG = "probi";
    private static final long PERIOD = 1000L;
    private static final String GC_NOTIFICATION = "com.sun.management.gc.notification";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IFusionLoggerService loggerService;

    @Reference(referenceInterface = ISampler.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
               policy = ReferencePolicy.DYNAMIC, bind = "bindSampler", unbind = "unbindSampler")
    private final List<ISampler> samplers = new CopyOnWriteArrayList<ISampler>();

    private final AtomicLong gcFreed = new AtomicLong();
    private final List<NotificationEmitter> gcEmitters = new ArrayList<NotificationEmitter>();
    private final NotificationListener gcListener = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {
            if (GC_NOTIFICATION.equals(notification.getType())) {
                gcFreed.addAndGet(freedBy((CompositeData) notification.getUserData()));
            }
        }
    };

    private DriftAwareThread thread;

    @Activate
    protected void activate(ComponentContext context) {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gc instanceof NotificationEmitter) {
                ((NotificationEmitter) gc).addNotificationListener(gcListener, null, null);
                gcEmitters.add((NotificationEmitter) gc);
            }
        }

        final MetroStore store = new MetroStore(metroService.service());
        final ISampler.ILogger logger = new ISampler.ILogger() {
            public void log(String logName, String message) {
                IFusionLoggerService fls = loggerService;
                if (fls != null) {
                    fls.log(logName, message);
                }
            }
        };
        thread = new DriftAwareThread("FusionReactor Probe Engine", new ITimerTask() {
            public void run(long now) {
                for (ISampler sampler : samplers) {
                    try {
                        if (sampler.isTime(now)) {
                            sampler.sample(store, logger);
                        }
                    } catch (Throwable t) {
                        IFusionLoggerService fls = loggerService;
                        if (fls != null) {
                            fls.log(LOG, Level.WARNING, "Sampler " + sampler.getClass().getName() + " failed", t);
                        }
                    }
                }
            }

            public long callback(long duration, long nextExecutionTime) {
                return nextExecutionTime;
            }
        }, PERIOD);
        thread.start(PERIOD);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (thread != null) {
            thread.stopTask();
            thread = null;
        }
        for (NotificationEmitter emitter : gcEmitters) {
            try {
                emitter.removeNotificationListener(gcListener);
            } catch (Exception e) {
                // already removed
            }
        }
        gcEmitters.clear();
    }

    public long getGCFreeMemory() {
        return gcFreed.get();
    }

    /**
     * The bytes a collection freed: the memory used before it less the memory used after it,
     * summed over the memory pools; 0 if more was used after.
     */
    private static long freedBy(CompositeData notification) {
        try {
            CompositeData gcInfo = (CompositeData) notification.get("gcInfo");
            long freed = usedOf(gcInfo.get("memoryUsageBeforeGc")) - usedOf(gcInfo.get("memoryUsageAfterGc"));
            return freed > 0L ? freed : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * The total used memory of a table of memory pool usages (pool name to MemoryUsage).
     */
    private static long usedOf(Object usageTable) {
        long used = 0L;
        if (usageTable instanceof TabularData) {
            for (Object row : ((TabularData) usageTable).values()) {
                CompositeData entry = (CompositeData) row;
                used += MemoryUsage.from((CompositeData) entry.get("value")).getUsed();
            }
        }
        return used;
    }

    protected void bindSampler(ISampler sampler) {
        samplers.add(sampler);
    }

    protected void unbindSampler(ISampler sampler) {
        samplers.remove(sampler);
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService metroService) {
        if (this.metroService == metroService) {
            this.metroService = null;
        }
    }

    protected void bindLoggerService(IFusionLoggerService loggerService) {
        this.loggerService = loggerService;
    }

    protected void unbindLoggerService(IFusionLoggerService loggerService) {
        if (this.loggerService == loggerService) {
            this.loggerService = null;
        }
    }

    /**
     * Posts the values into Metro.
     */
    private static class MetroStore implements ISampler.IMetricStore {
        private final IMetro metro;

        MetroStore(IMetro metro) {
            this.metro = metro;
        }

        @SuppressWarnings("unchecked")
        public void post(String id, Number value) {
            Series<?> series = metro.getSeries(id);
            if (series == null) {
                synchronized (this) {
                    series = metro.getSeries(id);
                    if (series == null) {
                        series = new NumericSeries(id, id, id, "", "");
                    }
                }
            }
            ((Series<Number>) series).post(new Metric<Number>(value, System.currentTimeMillis()));
        }
    }
}
