/*
 * Describes one ColdFusion server install for a selection list: its name, home folder, installed
 * extension version and whether the monitor is present. Identity comes from the canonical home
 * folder, so two entries that spell the same folder differently are equal. Sorting puts servers
 * without the monitor first, then orders by the displayed text.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

public class CFServerInfo
implements Comparable {
    
    private String name;
    private String home;
    /**
     * Set only through setCfVersion. It stays 0 until then and is separate from the extensions
     * version string.
     */
    private int cfVersion;
    private String extensionsVersion;
    private boolean monitorInstalled;

    public CFServerInfo(String name, String home, String version, boolean monitorInstalled) {
        this.name = name;
        // Backslashes become forward slashes, so C:\CF shows as C:/CF in list entries.
        this.home = home.replace('\\', '/');
        this.extensionsVersion = version;
        this.monitorInstalled = monitorInstalled;
    }

    public String getName() {
        return name;
    }

    public String getHome() {
        return home;
    }
    
    public String getVersion() {
        return extensionsVersion;
    }
    
    public boolean isMonitorInstalled() {
        return monitorInstalled;
    }
    
    public String getListEntry() {
        if (monitorInstalled) {
            // For name cfusion, home C:/CF and version 2.0 this gives "cfusion ( C:/CF ) - FREC
            // 2.0 (currently installed)".
            return name + " ( " + home + " ) - FREC " + extensionsVersion + " (currently installed)";
        }
        return name + " ( " + home + " )";
    }
    
    public String toString() {
        return getListEntry();
    }
    
    public int hashCode() {
        try {
            return new File(home).getCanonicalFile().hashCode();
        }
        catch (Exception e) {
            return home.hashCode();
        }
    }
    
    public boolean equals(Object o) {
        if (! (o instanceof CFServerInfo)) {
            return false;
        }
        CFServerInfo info = (CFServerInfo) o;
        try {
            return new File(home).getCanonicalFile().equals(
                    new File(info.home).getCanonicalFile());
        }
        catch (Exception e) {
        }
        // Reached when either home cannot be canonicalised, and the pair then counts as unequal.
        return false;
    }

    /**
     * Casts without checking, so comparing against another type throws ClassCastException.
     */
    public int compareTo(Object o) {
        CFServerInfo server = (CFServerInfo) o;
        if (server.monitorInstalled == monitorInstalled)
            return getListEntry().compareTo(server.getListEntry());
        else
            if (monitorInstalled)
                return 1;
            else
                return -1;
    }

    public void setCfVersion(int cfVersion)
    {
      this.cfVersion = cfVersion;
    }
    
    public int getCfVersion()
    {
      return this.cfVersion;
    }
}
