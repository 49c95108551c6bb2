/*
 * Finds servers of one id at the locations a platform registry reports for that id, instead of at
 * a fixed root. The constructor gets the registry from ServerRegistryFactory and filters its
 * locations at once, so the scan roots are fixed when the object is built. findServer then runs
 * one ServerSearch per kept location, using the shared server list that setServerList supplied.
 */
package com.valbevan.fusionreactor.scan;

import com.valbevan.fusionreactor.interfaces.IServerRegistry;
import com.valbevan.fusionreactor.interfaces.IServerScanStrategy;
import com.valbevan.fusionreactor.registry.ServerRegistryFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RegistryScannerStrategy implements IServerScanStrategy {

    private List servers;
    private IServerRegistry registry;
    private int id;
    private String searchPattern;
    private String depth;
    private File installLocation;
    private boolean isSupported = true;
    private ArrayList serverLocations;

    public RegistryScannerStrategy (String searchPattern, int id, String depth, File installLocation) {
        // The registry is read here, in the constructor, so later changes to the registry are not
        // seen by this instance.
        this.registry = ServerRegistryFactory.getRegistry();
        this.serverLocations = new ArrayList();
        this.id = id;
        this.searchPattern = searchPattern;
        this.depth = depth;
        this.installLocation = installLocation;
        validateServerLocations();
    }

    /**
     * When the registry is unsupported, serverLocations stays empty, so findServer does no
     * searching and isSupported reports false.
     */
    private void validateServerLocations () {
        if (!registry.isSupported()) {
            this.isSupported = false;
            return;
        }
        String[] potentialLocations = registry.getServerLocation(this.id);
        for (int i = 0; i < potentialLocations.length; i++) {
            if (serverLocationValidation(potentialLocations[i])) {
                this.serverLocations.add(potentialLocations[i]);
            }
        }
    }

    /**
     * Keeps a location only if it is non-null, non-empty and an existing directory, so every
     * stored root can be searched directly.
     */
    private boolean serverLocationValidation (String location) {
        if (location == null) {
            return false;
        }
        if (location.equals("")) {
            return false;
        }
        File f = new File(location);
        if (!f.isDirectory() || !f.exists()) {
            return false;
        }
        return true;
    }

    public void setServerList(List servers) {
        this.servers = servers;
    }


    /**
     * With no valid locations, the loop body never runs. Otherwise each location gets its own
     * ServerSearch, with the pattern ".+", a subdirectory level of 2 and a timeout of 30000.
     */
    public void findServer(ScannerStrategyCollection scanStratCollection) {
        for (int i = 0; i < serverLocations.size(); i++) {
            ServerSearch s = new ServerSearch(servers, installLocation);
            //The subdirectory level is not important because all the potential scan roots have already
            //been identified.
            s.findServer(".+", this.id, 2, (String)serverLocations.get(i), this.depth, 30000, scanStratCollection);
        }
    }

    public boolean isSupported () {
        return this.isSupported;
    }

    public void run() {

    }

}
