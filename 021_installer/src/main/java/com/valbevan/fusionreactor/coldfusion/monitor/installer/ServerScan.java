/*
 * Builds the list of candidate ColdFusion servers for the installer. It first reads the installs
 * file that MIHelper writes, then runs a ServerManager scan that reports each detected server back
 * through serverFound, which turns it into zero or more CFServerInfo entries. Every candidate
 * passes through addServer, which keeps only servers not seen before, files them in a sorted map
 * by list entry and forwards them to the listener. A null report marks completion and is passed to
 * the listener as a null server.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServerScan implements ServerManagerScanListener {

    /**
     * Servers already added, by CFServerInfo equality. Installs are read first, so a scanned
     * duplicate of an installed server is dropped.
     */
    private Set              allServers    = new HashSet();

    /**
     * Keyed by each server's list entry and ordered by ListEntryComparator. A later server with an
     * equal list entry replaces the earlier one in the map.
     */
    private Map              serverInfoMap = Collections.synchronizedMap(new TreeMap(new ListEntryComparator()));

    private ServerScanListener listener      = null;
    
    /**
     * Set once a null server report arrives.
     */
    private boolean complete = false;

    /**
     * A listener set after completion is told at once with a null server. Servers found earlier
     * are not replayed, so the listener must read them from getServerMap.
     */
    public void setListener(ServerScanListener listener) {

        this.listener = listener;
        if (complete) {
        	listener.cfServerFound(null);
        }
    }

    /**
     * Installs are read before the scan, so installs-file entries win over scanned duplicates in
     * addServer.
     */
    public void findServers() {

        findCurrentInstalls();
        findAllServers();
    }

    public Map getServerMap() {
    	
        return serverInfoMap;
    }
    
    public boolean isComplete() {
    	return complete;
    }

    private void addServer(CFServerInfo server) {

        if (allServers.add(server)) {
            serverInfoMap.put(server.getListEntry(), server);

            if (listener != null) {
                listener.cfServerFound(server);
            }
        }
    }

    /**
     * Reads the count-then-triples format that MIHelper writes and adds each entry with its
     * version, passing true as the last flag. Any failure silently stops reading, and servers
     * already added are kept.
     */
    private void findCurrentInstalls() {

        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                    FileResolver.getInstallsPath()));

            int num = in.readInt();
            for (int i = 0; i < num; i++) {
                String name = (String) in.readObject();
                String installVersion = (String) in.readObject();
                String path = (String) in.readObject();
                addServer(new CFServerInfo(name, path, installVersion, true));
            }
            in.close();
        } catch (Exception e) {}

    }

    private void findAllServers() {

        new ServerManager(this).scan();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valbevan.fusionreactor.coldfusion.monitor.installer.ServerManagerScanListener#serverFound(com.valbevan.fusionreactor.coldfusion.monitor.installer.ServerInfo)
     */
    public void serverFound(ServerInfo server) {

        // a null server marks the end of the scan
        if (server == null) {
        	complete = true;
            if (listener != null) {
                listener.cfServerFound(null);
            }
        } else {
            // ColdFusion MX 7, 8 and 9 use the server home directly; Tomcat and JBoss are scanned
            // per webapp; JRun is scanned per instance; ColdFusion 10 goes to addCF10. Any other
            // id is ignored.
            if (server.getId() == ServerInfo.ID_CFMX7 || server.getId() == ServerInfo.ID_CFMX8
                    || server.getId() == ServerInfo.ID_CFMX9) {
                addServer(new CFServerInfo(server.getName(), server.getHome(), null, false));
            } else if (server.getId() == ServerInfo.ID_CFMX10) {
                addCF10(server);
            } else if (server.getId() == ServerInfo.ID_JBOSS || server.getId() == ServerInfo.ID_TOMCAT) {
                // Names such as "Tomcat - ROOT" combine the type with the webapp folder name.
                String type = (server.getId() == ServerInfo.ID_JBOSS) ? "JBoss" : "Tomcat";

                InstanceInfo[] instances = server.getInstances();
                for (int j = 0; j < instances.length; j++) {
                    for (Iterator webappIter = instances[j].getWebAppFolders().iterator(); webappIter
                            .hasNext();) {
                        String webappHome = webappIter.next().toString();
                        // Only webapp folders where a ColdFusion web root is found become servers.
                        if (new WebRootSearch(webappHome).searchAndReturn() != null) {
                            String name = new File(webappHome).getName();
                            addServer(new CFServerInfo(type + " - " + name, webappHome, null, false));
                        }
                    }
                }
            } else if (server.getId() == ServerInfo.ID_JRUN4) {
                try {
                    InstanceInfo[] instances = server.getInstances();
                    for (int j = 0; j < instances.length; j++) {
                        String home = instances[j].getHome();
                        String name = instances[j].getName();
                        // Instances named admin, samples or default are skipped in any letter
                        // case; e.g. an instance cfusion becomes "JRun 4 - cfusion".
                        if (!name.equalsIgnoreCase("admin") && !name.equalsIgnoreCase("samples")
                                && !name.equalsIgnoreCase("default") ) {
                            addServer(new CFServerInfo("JRun 4 - " + name, instances[j].getHome()
                                    , null,false));
                        }
                    }
                } catch (Exception e) {
                    // A failure stops the remaining JRun instances, while those already added
                    // stay.
                    e.printStackTrace(System.err);
                }
            }

        }

    }

    /**
     * Adds one server per ColdFusion 10 instance, skipping any whose name contains "-Solr". The
     * home is cut at its last "/", e.g. "/a/b/c" gives "/a/b"; only forward slashes are split on,
     * so the home must contain one.
     */
    public void addCF10(ServerInfo sInfo) {
        InstanceInfo[] iInfo = sInfo.getInstances();
        for (int i = 0; i < iInfo.length; i++) {
            if (!iInfo[i].getName().contains("-Solr")) {
                String home = iInfo[i].getHome().substring(0,iInfo[i].getHome().lastIndexOf("/"));
                CFServerInfo cf = new CFServerInfo("Adobe ColdFusion 10 - " + iInfo[i].getName(),
                        home,
                        null, false);
                addServer(cf);
            }

        }
    }

}
