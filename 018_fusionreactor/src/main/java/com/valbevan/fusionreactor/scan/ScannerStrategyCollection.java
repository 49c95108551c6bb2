/*
 * Runs a set of scan strategies in the order they were added, passing itself to each one. It also
 * records every server detected during the scan, so a server found by an earlier strategy is
 * skipped by later ones.
 */
package com.valbevan.fusionreactor.scan;

import com.valbevan.fusionreactor.install.ServerInfo;
import com.valbevan.fusionreactor.interfaces.IServerScanStrategy;

import java.util.ArrayList;
import java.util.List;

public class ScannerStrategyCollection {

    private List theStrategies;
    private List detectedServers;

    public ScannerStrategyCollection () {
        this.theStrategies = new ArrayList();
        this.detectedServers = new ArrayList();
    }


    public void addStrategy (IServerScanStrategy strat) {
        this.theStrategies.add(strat);
    }

    public void addDetectedServer(ServerInfo sInfo) {
        this.detectedServers.add(sInfo);
    }

    public void scan () {
        for (int i = 0; i < theStrategies.size(); i++) {
            IServerScanStrategy s = (IServerScanStrategy)theStrategies.get(i);
            // Each strategy receives this collection so that its matches are recorded through
            // addDetectedServer.
            s.findServer(this);
        }
    }

    /**
     * Matching depends on how ServerInfo defines equals; an empty list gives false.
     */
    public boolean containsDetectedServer (ServerInfo sInfo) {
        if (detectedServers.size() != 0) {
            return detectedServers.contains(sInfo);
        }
        return false;
    }





}
