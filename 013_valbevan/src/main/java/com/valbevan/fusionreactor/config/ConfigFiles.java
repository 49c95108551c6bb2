package com.valbevan.fusionreactor.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File and digest helpers for {@link ConfigSettings}, the configuration of the instance manager
 * pages. The settings are kept as a Java properties file, like every instance configuration; see
 * {@link ConfigurationHandler}.
 */
public class ConfigFiles {

    /**
     * Writes settings to a properties file, replacing what the file held. The value of the "text"
     * key, which names the source of the change, is written as the file's comment line.
     *
     * @param settings the settings to write
     * @param file the file to write
     * @throws FileNotFoundException if the file cannot be created or opened for writing
     * @throws IOException if the file cannot be written
     */
    public static void writeFile(ConfigSettings settings, File file) throws FileNotFoundException, IOException {
        ConfigurationHandler.save(new Configuration(settings.getProperties(), file), file);
    }

    /**
     * The MD5 digest of the given bytes, the form in which the settings keep passwords.
     *
     * @param input the bytes to digest
     * @return the 16 bytes of the digest
     */
    public static byte[] encryptBytes(byte[] input) {
        return ConfigurationHandler.getDigest(input);
    }
}
