package com.valbevan.fusionreactor.server.discovery.impl;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Detects a ColdFusion server. Its home is the folder named by the coldfusion.home system property
 * (for example ".../ColdFusion2021/cfusion"), or a folder given by the caller (CommandBox passes
 * the engine's cfusion folder). The version comes from the manifest of lib/cfusion.jar under the
 * home.
 */
public class ColdFusion implements IServer {

    private final File home;

    /**
     * Looks the home up from the coldfusion.home system property.
     */
    public ColdFusion() {
        this(null);
    }

    /**
     * @param home the ColdFusion home (the folder holding lib/cfusion.jar), or null to use the
     *             coldfusion.home system property
     */
    public ColdFusion(File home) {
        this.home = home;
    }

    @Override
    public Server getServer() {
        return Server.COLDFUSION;
    }

    /**
     * Null unless the home is an existing directory.
     */
    @Override
    public File getHome() {
        File dir = home;
        if (dir == null) {
            String property = System.getProperty("coldfusion.home");
            if (property == null) {
                return null;
            }
            dir = new File(property);
        }
        if (dir.exists() && dir.isDirectory()) {
            return dir;
        }
        return null;
    }

    /**
     * The Implementation-Version of lib/cfusion.jar, e.g. "2021.0.05.330109"; null when the jar or
     * the attribute is missing.
     */
    @Override
    public String getVersion() {
        return getManifest().get("Implementation-Version");
    }

    /**
     * "coldfusion_version_string" and, when the manifest gives them, "coldfusion_product_name" and
     * the parts of the version: "coldfusion_major", "coldfusion_minor", "coldfusion_servicepack"
     * (the update level) and "coldfusion_build". The version may be separated by dots or commas.
     */
    @Override
    public Map<String, String> getServerProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        Map<String, String> manifest = getManifest();
        String version = manifest.get("Implementation-Version");
        String title = manifest.get("Implementation-Title");
        if (title != null) {
            properties.put("coldfusion_product_name", title);
        }
        if (version != null) {
            properties.put("coldfusion_version_string", version);
            String[] parts = version.trim().split("[.,]");
            String[] keys = {"coldfusion_major", "coldfusion_minor", "coldfusion_servicepack", "coldfusion_build"};
            for (int i = 0; i < parts.length && i < keys.length; i++) {
                properties.put(keys[i], parts[i].trim());
            }
        }
        return properties;
    }

    private Map<String, String> getManifest() {
        File dir = getHome();
        if (dir != null) {
            File jar = new File(new File(dir, "lib"), "cfusion.jar");
            if (jar.exists() && jar.isFile()) {
                return ManifestReader.getManifestProperties(jar);
            }
        }
        return new LinkedHashMap<String, String>();
    }

    public String toString() {
        return "COLDFUSION:" + getHome() + ":" + getVersion();
    }
}
