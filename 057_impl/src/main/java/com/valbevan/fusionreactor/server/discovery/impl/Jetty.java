package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Detects Jetty from the jetty.home system property; the version is the Implementation-Version of
 * the jetty-server jar in its lib folder.
 */
public class Jetty implements IServer {

    /**
     * Null unless jetty.home names an existing directory.
     */
    @Override
    public File getHome() {
        String home = System.getProperty("jetty.home");
        if (home != null) {
            File homeFile = new File(home);
            if (homeFile.exists() && homeFile.isDirectory()) {
                return homeFile;
            }
        }
        return null;
    }

    @Override
    public Server getServer() {
        return Server.JETTY;
    }

    @Override
    public String getVersion() {
        File home = getHome();
        if (home != null) {
            File[] listing = new File(home, "lib").listFiles();
            if (listing != null) {
                for (File file : listing) {
                    String filename = file.getName();
                    if (filename.startsWith("jetty-server") && filename.endsWith(".jar")) {
                        return ManifestReader.getManifestProperties(file).get("Implementation-Version");
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getServerProperties() {
        return Collections.emptyMap();
    }

    public String toString() {
        return "JETTY:" + getHome() + ":" + getVersion();
    }
}
