/*
 * Scans for server installations under one configured search root, with a fixed server id, name
 * pattern and depth. It holds the shared list of target servers given through setServerList and,
 * on findServer, hands that list and the install location to a new ServerSearch that runs the file
 * search. The list must be set before findServer, because ServerSearch reads and changes it
 * whenever a match is found.
 */
package com.valbevan.fusionreactor.scan;

import com.valbevan.fusionreactor.interfaces.IServerScanStrategy;

import java.io.File;
import java.util.List;

public class DefaultScannerStrategy implements IServerScanStrategy {

    private List servers;
    private String searchPattern;
    private int serverId;
    private int subDirLevel;
    private String searchRoot;
    private String searchDepth;
    private long searchTimeout;
    File installLocation;

    public DefaultScannerStrategy (String searchPattern, int serverId, String searchRoot, String searchDepth, File installLocation) {
        // Fills in a subdirectory level of 2 and a search timeout of 30000, which are passed on
        // unchanged to ServerSearch.
        this(searchPattern, serverId, 2, searchRoot, searchDepth, 30000, installLocation);
    }

    public DefaultScannerStrategy (String searchPattern, int serverId, int subDirLevel, String searchRoot, String searchDepth, long searchTimeout, File installLocation) {
        this.searchPattern = searchPattern;
        this.serverId = serverId;
        this.subDirLevel = subDirLevel;
        this.searchRoot = searchRoot;
        this.searchDepth = searchDepth;
        this.searchTimeout = searchTimeout;
        this.installLocation = installLocation;
    }

    /**
     * The same list object is changed in place by ServerSearch, so the caller sees servers that
     * were added or replaced.
     */
    public void setServerList(List servers) {
        this.servers = servers;
    }

	public void findServer(ScannerStrategyCollection scanStratCollection) {
        // A new ServerSearch is built on every call, so each scan picks up the current server
        // list.
        ServerSearch s = new ServerSearch(servers, installLocation);
        s.findServer(searchPattern, serverId, subDirLevel, searchRoot, searchDepth, searchTimeout, scanStratCollection);
    }

    public void run() {

    }

    /**
     * Test if the DefaultScannerStrategy will run.
     * This function tests if the searchRoot path exists
     * or is a directory
     *
     * @return true if the search root exists or is a directory
     */
    public boolean isSupported() {
        // The check returns true whenever the path exists on disk, so a plain file as the search
        // root also counts as supported.
        File f = new File(searchRoot);
        if (f.exists() || f.isDirectory()) {
            return true;
        }
        return false;
    }

}
