/*
 * Searches a directory tree for entries that match a pattern and turns each match into a
 * ServerInfo. A match is kept only if it has at least one instance and its home is not
 * FusionReactor's own tomcat folder under the install location. Kept servers are added to, or
 * replace entries in, the shared server list and are recorded in the ScannerStrategyCollection, so
 * they are skipped if they turn up again in the same scan.
 */
package com.valbevan.fusionreactor.scan;

import com.valbevan.fusionreactor.install.FileSearch;
import com.valbevan.fusionreactor.install.FileSearchEventListener;
import com.valbevan.fusionreactor.install.InstanceInfo;
import com.valbevan.fusionreactor.install.ServerInfo;

import java.io.File;
import java.util.List;

public class ServerSearch {

    private List servers;
    private File frHome;

    public ServerSearch (List servers, File installLocation) {
        this.servers = servers;
        this.frHome = installLocation;
    }



   /*
    * scanStratCollection also holds the servers detected so far.
    */
   public void findServer (String searchPattern, int serverId, int subDirLevel, String searchRoot, String searchDepth, long searchTimeout, ScannerStrategyCollection scanStratCollection) {

        // A null root stops the search before FileSearch is set up.
        if (searchRoot == null) {
            return;
        }
        // For example "5" gives 5, while null or "abc" falls back to 3.
        int sDepth = getSearchDepthFromString(searchDepth);


        // The listener below captures this copy of the server id for each ServerInfo it builds.
        final int serverIdTemp = serverId;
        FileSearch search = new FileSearch();
        search.setRoot(new File(searchRoot));
        search.setSearchDepth(sDepth);
        search.setMatchPattern(searchPattern);
        search.addFileSearchEventListener(new FileSearchEventListener() {

            public void matchedFile(File file) {
                // check whether this matched file contains a valid server instance
                ServerInfo srvInfo = new ServerInfo(serverIdTemp, file);
                InstanceInfo[] instances = srvInfo.getInstances();
                // A match with no instances, or a null instance array, is ignored.
                if (instances != null && instances.length > 0) {
                    // if the home folder of this server is <fr_install_dir>/tomcat
                    // then its our embedded tomcat and doesnt count
                    if(!new File(srvInfo.getHome()).equals(new File(frHome, "tomcat"))) {
                        // A server already recorded during this scan is not touched again, even if
                        // another strategy matches it.
                        if(!scanStratCollection.containsDetectedServer(srvInfo)){
                            if(!servers.contains(srvInfo)) {
                                servers.add(srvInfo);
                                scanStratCollection.addDetectedServer(srvInfo);
                                System.out.println("Instance Manager: Added new target server " + srvInfo + ".");
                            }
                            else {
                                // Removing the entry and then adding it replaces the older entry
                                // that compares equal with the newly built ServerInfo, and moves
                                // it to the end of the list.
                                servers.remove(srvInfo);
                                servers.add(srvInfo);
                                scanStratCollection.addDetectedServer(srvInfo);
                                System.out.println("Instance Manager: Updated target server " + srvInfo + ".");
                            }
                        }
                    }
                }
            }

            public void skippedFile(File file) {
                // happily ignoring skipped files ;-)
            }

        });
	    // The duration has to be set before startSearch so that it applies to this search.
	    search.setSearchDuration(searchTimeout);
        search.startSearch();


    }

    /**
     * Any exception from parsing falls back to depth 3, covering both a null string and a string
     * that is not a number.
     */
    private int getSearchDepthFromString(String searchDepth) {
        int sDepth;
        try{
            sDepth  = Integer.parseInt(searchDepth);
        } catch (Exception ex){
            // set to a default depth if it is missing or garbled
            sDepth = 3;
        }
        return sDepth;
    }



}
