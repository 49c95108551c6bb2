package com.valbevan.config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Hands out the {@link IConfiguration} of a properties file, such as an instance's conf/fram.conf.
 * One object is kept per file, so that every user of a file sees the same values; a file changed
 * on disk by someone else is read again before the next access.
 */
public class ConfigurationFactory {

    private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

    /** The configurations handed out so far, by absolute file path. */
    private final Map configurations = new HashMap();

    private ConfigurationFactory() {
    }

    /**
     * @return the factory
     */
    public static ConfigurationFactory instance() {
        return INSTANCE;
    }

    /**
     * Returns the configuration kept in a properties file.
     *
     * @param file the properties file
     * @param create true to create the file (and its folder) when it does not exist yet; false to
     *            fail in that case
     * @return the configuration of the file
     * @throws FileNotFoundException if the file does not exist and create is false
     * @throws IOException if the file cannot be created or read
     */
    public synchronized IConfiguration getConfiguration(File file, boolean create) throws IOException {
        File absolute = file.getAbsoluteFile();
        if (!absolute.exists()) {
            if (!create) {
                throw new FileNotFoundException("Configuration file " + absolute + " does not exist.");
            }
            File parent = absolute.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            absolute.createNewFile();
        }

        String key = absolute.getPath();
        FileConfiguration configuration = (FileConfiguration) configurations.get(key);
        if (configuration == null) {
            configuration = new FileConfiguration(absolute);
            configurations.put(key, configuration);
        }
        configuration.reloadIfChanged();
        return configuration;
    }

    /**
     * A configuration backed by one properties file.
     */
    private static class FileConfiguration implements IConfiguration {

        private final File file;

        private final Properties values = new Properties();

        /** The file's modification time when it was last read or written. */
        private long lastModified = -1;

        /** The nesting depth of startBatch calls; changes are written when it drops to 0. */
        private int batchDepth = 0;

        FileConfiguration(File file) {
            this.file = file;
        }

        synchronized void reloadIfChanged() throws IOException {
            if (batchDepth > 0 || file.lastModified() == lastModified) {
                return;
            }
            Properties read = new Properties();
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                read.load(in);
            } finally {
                in.close();
            }
            values.clear();
            values.putAll(read);
            lastModified = file.lastModified();
        }

        public synchronized String get(String key) {
            return values.getProperty(key);
        }

        public synchronized String get(String key, String defaultValue) {
            return values.getProperty(key, defaultValue);
        }

        public synchronized void put(String key, String value) {
            reloadBeforeChange();
            set(key, value);
            writeUnlessBatched();
        }

        public synchronized void put(Map map) {
            reloadBeforeChange();
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                set(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
            writeUnlessBatched();
        }

        public synchronized void startBatch() {
            batchDepth++;
        }

        public synchronized void endBatch() {
            if (batchDepth > 0) {
                batchDepth--;
            }
            writeUnlessBatched();
        }

        private void reloadBeforeChange() {
            try {
                reloadIfChanged();
            } catch (IOException e) {
                throw new IllegalStateException("Could not read configuration file " + file + ": " + e.getMessage(), e);
            }
        }

        private void set(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.setProperty(key, value);
            }
        }

        private void writeUnlessBatched() {
            if (batchDepth > 0) {
                return;
            }
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    values.store(out, null);
                } finally {
                    out.close();
                }
                lastModified = file.lastModified();
            } catch (IOException e) {
                throw new IllegalStateException("Could not write configuration file " + file + ": " + e.getMessage(), e);
            }
        }
    }
}
