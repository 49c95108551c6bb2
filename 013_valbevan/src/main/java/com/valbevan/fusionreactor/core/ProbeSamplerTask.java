/*
 * Runs a fixed set of metric probes together on a timer and lets callers look up one probe by the
 * class of the object it wraps. Each run calls every probe in array order, holding that probe's
 * own monitor while it runs, so other code that locks the same probe never sees it mid-sample. The
 * debug flag is read once from the ProbeSamplerDebug system property when the class loads.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.plugin.impl.CheckableTimerTask;

import java.util.HashMap;

public class ProbeSamplerTask extends CheckableTimerTask {
    HashMap probeMap = new HashMap();
    MetricProbe[] probes;
    static boolean debug = false;
    static {
        debug = Boolean.parseBoolean(System.getProperty("ProbeSamplerDebug", "false"));
    }

    public ProbeSamplerTask( MetricProbe[] probes) {
        this.probes = probes;
    }

    public void run() {
        if( debug)
            System.err.println("Sampler task running");
        for( int i = 0; i < probes.length; i++) {
            synchronized(probes[i]) {
                probes[i].run();
            }
        }
    }


    public MetricProbe getProbe(Class clazz) {
        int i = findProbeId(clazz);
        return probes[i];
    }


    /**
     * The match is on the exact runtime class of the wrapped probe, so a subclass does not match;
     * an unmatched class throws rather than returning a marker index.
     */
    private int findProbeId(Class clazz) {
        for( int i = 0; i < probes.length; i++ ) {
            if( probes[i].getProbe().getClass() == clazz) return i;
        }

        throw new IllegalArgumentException("Probe "+clazz+" is not being captured by this task.");
    }

}
