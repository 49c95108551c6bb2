package com.valbevan.fusionreactor.server.discovery.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server lookup picks the server type from the system properties the servers set, the more
 * specific server first (a Lucee or ColdFusion install also runs on Tomcat), and reads its version
 * from the server's jars.
 */
public class ServerLookupImplTest {

    private static final String[] PROPERTIES = { "catalina.home", "jetty.home", "coldfusion.home", "jboss.home.dir",
            "com.sun.aas.installRoot", "install4j.exeDir", "exe4j.moduleName" };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> saved = new HashMap<String, String>();

    @Before
    public void clearServerProperties() {
        for (String property : PROPERTIES) {
            saved.put(property, System.getProperty(property));
            System.clearProperty(property);
        }
    }

    @After
    public void restoreServerProperties() {
        for (String property : PROPERTIES) {
            if (saved.get(property) == null) {
                System.clearProperty(property);
            } else {
                System.setProperty(property, saved.get(property));
            }
        }
    }

    private static void jar(File file, String version) throws Exception {
        file.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        out.close();
    }

    private static Map<?, ?> lookup() {
        ServerLookupImpl lookup = new ServerLookupImpl();
        lookup.init();
        return lookup.serverToJson(lookup.getServer());
    }

    @Test
    public void serverTypeFollowsTheSystemProperties() throws Exception {
        assertEquals(Server.UNKNOWN.toString(), lookup().get("type"));

        File tomcat = folder.newFolder("tomcat");
        jar(new File(tomcat, "lib/catalina.jar"), "9.0.83");
        System.setProperty("catalina.home", tomcat.getPath());
        Map<?, ?> json = lookup();
        assertEquals("TOMCAT", json.get("type"));
        assertEquals("9.0.83", json.get("version"));
        assertEquals(tomcat.getAbsolutePath(), json.get("home"));
        assertFalse("no extra properties, no extra entry", json.containsKey("extra"));

        // the same Tomcat holding Lucee is a Lucee server
        jar(new File(tomcat, "lib/ext/lucee.jar"), null);
        json = lookup();
        assertEquals("LUCEE", json.get("type"));
        assertEquals("9.0.83", ((Map<?, ?>) json.get("extra")).get("tomcat_version"));

        File coldfusion = folder.newFolder("cfusion");
        System.setProperty("coldfusion.home", coldfusion.getPath());
        assertEquals("COLDFUSION", lookup().get("type"));

        // a home that is no directory does not count
        System.setProperty("coldfusion.home", new File(coldfusion, "missing").getPath());
        System.clearProperty("catalina.home");
        System.setProperty("jetty.home", folder.newFolder("jetty").getPath());
        assertEquals("JETTY", lookup().get("type"));

        assertEquals("UNKNOWN", new ServerLookupImpl().serverToJson(null).get("type"));
    }
}
