package com.valbevan.fusionreactor.install;

import com.valbevan.fusionreactor.scan.DefaultScannerStrategy;
import com.valbevan.fusionreactor.scan.RegistryScannerStrategy;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The target servers known to an installation, as stored in etc/conf/server/servers.xml. They are
 * found by a scan (the install locations the Windows registry names, then a search of the file
 * system for server folders) or added by hand.
 */
public class ServerManager {

    private static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("win");

    /**
     * The folder name patterns of the server homes the file system search looks for, and the
     * server id each stands for.
     */
    private static final String[] SEARCH_PATTERNS = {
        "(?i).*?c.{3}fusionmx7",
        "(?i).*?coldfusion8.*",
        "(?i).*?coldfusion9.*",
        "(?i).*?coldfusion10.*",
        "(?i).*?jrun.*",
        "(?i).*?tomcat.*",
        "(?i).*?jboss.*"
    };

    private static final int[] SEARCH_IDS = {
        ServerInfo.ID_CFMX7,
        ServerInfo.ID_CFMX8,
        ServerInfo.ID_CFMX9,
        ServerInfo.ID_CFMX10,
        ServerInfo.ID_JRUN4,
        ServerInfo.ID_TOMCAT,
        ServerInfo.ID_JBOSS
    };

    private final List servers = new Vector();

    private final File installLocation;

    /**
     * @param installLocation the installation's folder; its own embedded server is never listed
     */
    public ServerManager(File installLocation) {
        this.installLocation = installLocation;
    }

    /**
     * Looks for servers and adds those with at least one instance; a server found again replaces
     * the one listed. Returns when the search is over.
     */
    public void scan() {
        ServerScanner scanner = new ServerScanner(servers);
        // The search goes two folder levels deep on Windows and three elsewhere.
        String depth = isWindows ? "2" : "3";
        for (int i = 0; i < SEARCH_IDS.length; i++) {
            // Each registry location is searched whole, so any folder name matches there.
            scanner.addScanningStrategy(SEARCH_IDS[i], new RegistryScannerStrategy(".+", SEARCH_IDS[i], depth, installLocation));
            scanner.addScanningStrategy(SEARCH_IDS[i], new DefaultScannerStrategy(SEARCH_PATTERNS[i], SEARCH_IDS[i], "/", depth, installLocation));
        }
        scanner.scanAll();
    }

    /**
     * Adds the server unless it is listed already.
     */
    public void addServerInfo(ServerInfo serverInfo) {
        if (!servers.contains(serverInfo)) {
            servers.add(serverInfo);
        }
    }

    /**
     * @return the server with that unique name, or null
     */
    public ServerInfo getServerInfo(String uniqueName) {
        for (Iterator it = servers.iterator(); it.hasNext();) {
            ServerInfo serverInfo = (ServerInfo) it.next();
            if (uniqueName.equals(serverInfo.getUniqueName())) {
                return serverInfo;
            }
        }
        return null;
    }

    /**
     * @return the servers (ServerInfo), the list itself
     */
    public List getServers() {
        return servers;
    }
}
