/*
 * Locates a Lucee installation from the catalina.home system property and reads its version from
 * the lucee/version resource inside the Lucee jar. getHome accepts two layouts. In the first,
 * catalina.home contains "lucee" and ends in "tomcat", and its parent is the home. In the second,
 * catalina.home holds lib/ext/lucee.jar and is itself the home. getVersion chains getHome,
 * findLuceeJar and the static getVersion. CommandBox2 also calls the two static helpers with its
 * own engine home.
 */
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

public class Lucee implements IServer {
    @Override
    public File getHome() {

        String home=System.getProperty("catalina.home");
        if(home!=null){
            // check for Lucee Express
            if(home.contains("lucee") && home.endsWith("tomcat")) {
                // Example: /opt/lucee/tomcat gives /opt/lucee. A path with no separator falls
                // through to return null.
                int end = home.lastIndexOf(File.separatorChar);
                if(end!=-1) return new File(home.substring(0, end));
            } else {
                // check for full Tomcat Lucee

                File lib = new File(home, "lib");
                File ext = new File(lib, "ext");
                File lucee = new File(ext, "lucee.jar");

                if (lucee.exists() && lucee.isFile()) {
                    return new File(home);
                }
            }
        }
        // Null means this JVM is not taken to be running Lucee.
        return null;

    }

    @Override
    public Server getServer() {
        return Server.LUCEE;
    }

    @Override
    public String getVersion() {
        File home = getHome();
        if (home != null) {
            File jar = findLuceeJar(home);
            if (jar != null)
                return getVersion(jar);
        }

        return null;
    }

    @Override
    public Map<String,String> getServerProperties(){
        // TreeMap keeps the copied Tomcat properties sorted by key.
        Map<String,String> map=new TreeMap<String,String>();
        map.putAll(Tomcat.getTomcatProperties());
        return map;
    }

    public static File findLuceeJar(File home) {

        File libDir = new File(home, "lib");
        File extDir = new File(libDir, "ext");

        File libLucee = new File(libDir, "lucee.jar");
        File lucee = new File(extDir, "lucee.jar");

        // Search order is lib/ext/lucee.jar, then lib/lucee.jar, then the first lib/lucee-*.jar
        // other than lucee-inst.jar. With several matches, the pick follows the directory listing
        // order.
        if (lucee.exists() && lucee.isFile()) {
            return lucee;
        }
        else if (libLucee.exists() && libLucee.isFile()) {
            return libLucee;
        }

        if (libDir.isDirectory() && libDir.exists()) {
            File[] listing = libDir.listFiles();
            if (listing != null) {
                for (File file : listing) {
                    String filename = file.getName();
                    if ( filename.startsWith("lucee-") && filename.endsWith(".jar") && !filename.equals("lucee-inst.jar") )
                        return file;
                }
            }
        }


        return null;
    }

    public static String getVersion(File luceeJar) {
        if (luceeJar == null)
            return null;
        try {
            // get the version from the jar
            URLClassLoader loader = new URLClassLoader(new URL[]{luceeJar.toURI().toURL()});
            InputStream in = loader.getResourceAsStream("lucee/version");

            if (in == null)
                return null;

            String s;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    s = reader.readLine();
                } finally {
                    reader.close();
                }
            } finally {
                in.close();
            }
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString(){
        // Produces LUCEE:<home>:<version>, with "null" printed for a missing part.
        return "LUCEE:"+getHome()+":"+getVersion();
    }
}
