package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Detects Railo on Tomcat, the same way {@link Lucee} detects Lucee: a catalina.home inside a
 * Railo Express install, or a Tomcat whose lib/ext or lib folder holds railo.jar.
 */
public class Railo implements IServer {

    @Override
    public File getHome() {
        String home = System.getProperty("catalina.home");
        if (home != null) {
            // Railo Express: the bundled Tomcat sits in the install folder
            if (home.contains("railo") && home.endsWith("tomcat")) {
                int end = home.lastIndexOf(File.separatorChar);
                if (end != -1) return new File(home.substring(0, end));
            } else if (findRailoJar(new File(home)) != null) {
                return new File(home);
            }
        }
        return null;
    }

    @Override
    public Server getServer() {
        return Server.RAILO;
    }

    @Override
    public String getVersion() {
        File home = getHome();
        if (home != null) {
            File jar = findRailoJar(home);
            if (jar != null) {
                return getVersion(jar);
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getServerProperties() {
        Map<String, String> map = new TreeMap<String, String>();
        map.putAll(Tomcat.getTomcatProperties());
        return map;
    }

    /**
     * lib/ext/railo.jar, else lib/railo.jar; null when neither is a file.
     */
    public static File findRailoJar(File home) {
        File libDir = new File(home, "lib");
        File ext = new File(new File(libDir, "ext"), "railo.jar");
        if (ext.exists() && ext.isFile()) {
            return ext;
        }
        File lib = new File(libDir, "railo.jar");
        if (lib.exists() && lib.isFile()) {
            return lib;
        }
        return null;
    }

    /**
     * The first line of the railo/version resource of the jar; null when it is missing or cannot
     * be read.
     */
    public static String getVersion(File railoJar) {
        if (railoJar == null)
            return null;
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{railoJar.toURI().toURL()});
            try {
                InputStream in = loader.getResourceAsStream("railo/version");
                if (in == null)
                    return null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    return reader.readLine();
                } finally {
                    reader.close();
                }
            } finally {
                loader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "RAILO:" + getHome() + ":" + getVersion();
    }
}
