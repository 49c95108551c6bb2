package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * Detects GlassFish from the com.sun.aas.installRoot system property that its launcher sets; the
 * version is read from the manifest of modules/glassfish.jar.
 */
public class GlassFish implements IServer {

    /**
     * Null unless com.sun.aas.installRoot names an existing directory.
     */
    @Override
    public File getHome() {
        String home = System.getProperty("com.sun.aas.installRoot");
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
        return Server.GLASSFISH;
    }

    /**
     * The Implementation-Version of modules/glassfish.jar, else its Bundle-Version; null when
     * neither is there.
     */
    @Override
    public String getVersion() {
        File home = getHome();
        if (home != null) {
            File jar = new File(new File(home, "modules"), "glassfish.jar");
            if (jar.exists() && jar.isFile()) {
                Map<String, String> map = ManifestReader.getManifestProperties(jar);
                String version = map.get("Implementation-Version");
                return version != null ? version : map.get("Bundle-Version");
            }
        }
        return null;
    }

    @Override
    public Map<String, String> getServerProperties() {
        return Collections.emptyMap();
    }

    public String toString() {
        return "GLASSFISH:" + getHome() + ":" + getVersion();
    }
}
