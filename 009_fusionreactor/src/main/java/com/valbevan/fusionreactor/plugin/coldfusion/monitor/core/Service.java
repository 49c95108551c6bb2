/*
 * Runs one capture pass of the ColdFusion monitor probe that matches the server version.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.core;

import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusion2018MonitorProbe;
import com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe.ColdFusionServerMonitorProbe;

public class Service {

    private static ColdFusionServerMonitorProbe csmp;
    private static ColdFusion2018MonitorProbe c2018mp;

    /**
     * Each probe type is created on first use and reused afterwards. Any exception from the
     * capture is swallowed, so callers never see a probe failure.
     */
    public static void probe(ClassLoader classLoader, FusionReactorColdFusionPluginHelper helper) {
        try {
            if (ColdFusionServerStats.getInstance().isCf2018()) {
                if (c2018mp == null) {
                    c2018mp = new ColdFusion2018MonitorProbe();
                }

                c2018mp.capture(classLoader, helper);
            } else {
                if (csmp == null) {
                    csmp = new ColdFusionServerMonitorProbe();
                }

                csmp.capture(classLoader, helper);
            }
        } catch (Exception e) {
            // ignore
        }
    }

}
