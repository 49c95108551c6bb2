/*
 * Runs one capture pass of a shared server monitor probe with the given class loader and helper,
 * and discards any exception so callers never see a probe failure.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.core;

import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusionServerMonitorProbe;

public class Service {
    /**
     * Created once when the class loads and reused by every probe call, so any state it keeps
     * lasts across calls.
     */
    private static ColdFusionServerMonitorProbe csmp = new ColdFusionServerMonitorProbe();

    public static void probe(ClassLoader classLoader, FusionReactorColdFusionPluginHelper helper) {
        try {
            csmp.capture(classLoader, helper);
        } catch (Exception e) {
            //ignore, we can't do anything.
        }
    }
}
