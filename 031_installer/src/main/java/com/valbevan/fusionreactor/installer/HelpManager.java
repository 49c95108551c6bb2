package com.valbevan.fusionreactor.installer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Looks up the installer's help pages by key (such as help.home or help.install). The pages are
 * listed in the resource help.properties beside this class, one "key=URL" line each.
 */
public class HelpManager {

    private static final String HELP_RESOURCE = "help.properties";

    private static HelpManager instance;

    private final Properties pages = new Properties();

    private HelpManager() {
        InputStream in = HelpManager.class.getResourceAsStream(HELP_RESOURCE);
        if (in != null) {
            try {
                pages.load(in);
            } catch (IOException e) {
                new SetupLogger().logSevere("Could not read " + HELP_RESOURCE, e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
    }

    public static synchronized HelpManager getInstance() {
        if (instance == null) {
            instance = new HelpManager();
        }
        return instance;
    }

    /**
     * @return the page for the key, or null when the key is not listed or its URL is malformed
     */
    public URL getUrl(String key) {
        String url = pages.getProperty(key);
        if (url == null) {
            return null;
        }
        try {
            return new URL(url.trim());
        } catch (MalformedURLException e) {
            new SetupLogger().logSevere("Bad help URL for " + key + ": " + url, e);
            return null;
        }
    }
}
