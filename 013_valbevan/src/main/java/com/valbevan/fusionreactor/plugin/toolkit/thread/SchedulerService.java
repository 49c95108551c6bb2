package com.valbevan.fusionreactor.plugin.toolkit.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * The core's {@link IScheduler}: a pool of daemon threads shared by the components that bind the
 * service. Deactivation cancels every task still scheduled.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IScheduler.class)
public class SchedulerService implements IScheduler {

    private static final int POOL_SIZE = 4;

    private volatile ScheduledExecutorService executor;

    @Activate
    protected void activate(ComponentContext context) {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newScheduledThreadPool(POOL_SIZE, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "FusionReactor Scheduler " + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        ScheduledExecutorService e = executor;
        executor = null;
        if (e != null) {
            e.shutdownNow();
        }
    }

    public IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay) {
        return new ScheduledTask(executor().scheduleWithFixedDelay(guard(task), initialDelay, delay,
                TimeUnit.MILLISECONDS));
    }

    public IScheduledTask scheduleAtFixedPeriod(Runnable task, long initialDelay, long period) {
        return new ScheduledTask(executor().scheduleAtFixedRate(guard(task), initialDelay, period,
                TimeUnit.MILLISECONDS));
    }

    private ScheduledExecutorService executor() {
        ScheduledExecutorService e = executor;
        if (e == null) {
            throw new IllegalStateException("The scheduler is not active");
        }
        return e;
    }

    /**
     * The executor stops a periodic task for good when one run throws; this keeps it scheduled.
     */
    private static Runnable guard(final Runnable task) {
        return new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // a failed run does not stop later runs
                }
            }
        };
    }

    private static class ScheduledTask implements IScheduledTask {
        private final ScheduledFuture<?> future;

        ScheduledTask(ScheduledFuture<?> future) {
            this.future = future;
        }

        public void cancel() {
            future.cancel(false);
        }
    }
}
