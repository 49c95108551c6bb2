package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Detects a JBoss AS (or EAP) server from the jboss.home.dir system property. The home counts only
 * when a JBoss jar is found under it: bin/run.jar (JBoss AS 6 and older) or a jboss-as-server jar in
 * the modules (JBoss AS 7 / EAP 6), so a WildFly home is left to {@link Wildfly}.
 */
public class JBoss implements IServer {

    @Override
    public File getHome() {
        String home = System.getProperty("jboss.home.dir");
        if (home != null) {
            File homeFile = new File(home);
            if (homeFile.exists() && homeFile.isDirectory() && findJBossJar(homeFile) != null) {
                return homeFile;
            }
        }
        return null;
    }

    @Override
    public Server getServer() {
        return Server.JBOSS;
    }

    /**
     * The Implementation-Version of the JBoss jar found; null when it has none.
     */
    @Override
    public String getVersion() {
        File home = getHome();
        if (home != null) {
            File jar = findJBossJar(home);
            if (jar != null) {
                return ManifestReader.getManifestProperties(jar).get("Implementation-Version");
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getServerProperties() {
        return Collections.emptyMap();
    }

    /**
     * bin/run.jar, else the first jboss-as-server*.jar in modules/system/layers/base/org/jboss/as/server/main
     * (or modules/org/jboss/as/server/main without layers); null when there is none.
     */
    public static File findJBossJar(File home) {
        File runJar = new File(new File(home, "bin"), "run.jar");
        if (runJar.exists() && runJar.isFile()) {
            return runJar;
        }
        File modules = new File(home, "modules");
        File system = new File(modules, "system");
        String serverMain = "org" + File.separator + "jboss" + File.separator + "as" + File.separator + "server" + File.separator + "main";
        File serverDir;
        if (system.exists() && system.isDirectory()) {
            serverDir = new File(system, "layers" + File.separator + "base" + File.separator + serverMain);
        } else {
            serverDir = new File(modules, serverMain);
        }
        File[] listing = serverDir.listFiles();
        if (listing != null) {
            for (File file : listing) {
                String filename = file.getName();
                if (filename.startsWith("jboss-as-server") && filename.endsWith(".jar")) {
                    return file;
                }
            }
        }
        return null;
    }

    public String toString() {
        return "JBOSS:" + getHome() + ":" + getVersion();
    }
}
