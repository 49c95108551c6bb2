/*
 * Counts how often one breakpoint trigger is hit and reports those hits as a numeric metric
 * series. Breakpoint callbacks increment a shared atomic counter. Each sample call posts only the
 * hits since the previous sample, so the series receives per-interval counts rather than a running
 * total. Activation creates the series and registers the object as a sampler service, deactivation
 * unregisters it, and uninstall deletes the series by its path.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.fusionreactor.plugin.jvmti.IActivatable;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public class BreakpointSampler implements ISampler, IBreakpointListener, ICell, IActivatable {

    public static final String BREAKPOINT_PATH = "/com/valbevan/fusionreactor//breakpoint/";

    @Expose
    private final String path;
    @Expose
    private final String name;

    private final AtomicLong count = new AtomicLong();
    private ServiceRegistration probiServiceRegistration;
    private long lastVal = 0;

    /**
     * Leaves both exposed fields null; since it is private, code outside the class must build
     * instances from a trigger.
     */
    private BreakpointSampler() {
        path = null;
        name = null;
    }

    public BreakpointSampler(ITrigger trigger) {
        // The trigger's own path is appended to the shared prefix, so each trigger posts to a
        // separate series.
        path = BREAKPOINT_PATH + trigger.getPath();
        name = trigger.getName();
    }

    private void startSeries(String path, String name) {
        NumericSeries series = new NumericSeries(path, "Breakpoint " + name, "Breakpoint " + name, "The number of times this breakpoint was hit", "", 60);
        series.enableNumericAggregators();
    }

    @Override
    public void sample(IMetricStore probiStore, ILogger log) throws Throwable {
        probiStore.post(path(), delta());
    }

    @Override
    public boolean isTime(long time) {
        // Always true, so every sampling pass posts a delta.
        return true;
    }

    @Activate
    @Override
    public synchronized void activate(ComponentContext context) {
        startSeries(path, name);
        // register it
        probiServiceRegistration = context.getBundleContext().registerService(ISampler.class.getName(), this, null);
    }

    @Deactivate
    @Override
    public void deactivate(ComponentContext context) {
        unregisterService();
    }

    @Modified
    protected void modified(ComponentContext context) {
    }

    public synchronized void unregisterService() {
        if (null != probiServiceRegistration) {
            // unregister it
            try {
                // An IllegalStateException from unregister is swallowed so that the field below is
                // still cleared and later calls do nothing.
                probiServiceRegistration.unregister();
            } catch (final IllegalStateException ie) {
                // Ignore
            }
            probiServiceRegistration = null;
        }
    }


    @Override
    public int breakpointHit(BreakpointEvent event) {
        // Runs on the thread that hit the breakpoint; the atomic increment lets hits from many
        // threads be counted without a lock, and NOOP is the only code returned.
        count.incrementAndGet();
        return NOOP;
    }

    private String path() {
        return path;
    }

    /**
     * Example: with lastVal 10 and count 17, this returns 7 and sets lastVal to 17, so the next
     * call counts from 17; the finally block stores the snapshot after the return value is
     * computed.
     */
    private long delta() {
        long current = count.get();
        try {
            return current - lastVal;
        } finally {
            lastVal = current;
        }
    }

    @Override
    public Cell getCell() {
        return new Cell("Sampler");
    }

    @Override
    public void uninstall(ComponentContext ctx) {
        OsgiProvider.getInstance().getMetro().deleteSeries(path());
    }
}
