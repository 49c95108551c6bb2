package com.valbevan.fusionreactor.config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Reads and writes the instance configuration. The configuration is a Java properties file,
 * conf/reactor.conf in the instance folder; a {@link Configuration} remembers the file it was read
 * from, so that it can be saved back to it.
 */
public class ConfigurationHandler {

    /**
     * Reads a configuration from its properties file.
     * <p>
     * The values are not validated here; call {@link Configuration#assertValidity()} before the
     * configuration is put to use.
     *
     * @param file the configuration file, normally conf/reactor.conf
     * @return the configuration, remembering file as its origin
     * @throws FileNotFoundException if the file does not exist or cannot be opened
     * @throws IOException if the file cannot be read
     */
    public static Configuration load(File file) throws FileNotFoundException, IOException {
        Properties properties = new Properties();
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return new Configuration(properties, file);
    }

    /**
     * Writes a configuration to a properties file, replacing what the file held. The value of the
     * "text" key, which names the source of the change, is written as the file's comment line.
     *
     * @param configuration the configuration to write
     * @param file the file to write, normally the one the configuration was read from
     * @throws FileNotFoundException if the file cannot be created or opened for writing
     * @throws IOException if the file cannot be written
     */
    public static void save(Configuration configuration, File file) throws FileNotFoundException, IOException {
        // The values are copied first, so the file is written from a consistent snapshot even
        // while another thread changes the configuration.
        Properties snapshot = new Properties();
        Properties source = configuration.getAsProperties();
        synchronized (source) {
            snapshot.putAll(source);
        }

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            snapshot.store(out, configuration.getStringValue("text"));
        } finally {
            out.close();
        }
    }

    /**
     * The MD5 digest of the given bytes, the form in which the configuration keeps passwords (as
     * hexadecimal text, see FusionReactor.byteArrayToHexString).
     *
     * @param input the bytes to digest, for example a password
     * @return the 16 bytes of the digest
     */
    public static byte[] getDigest(byte[] input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5.
            throw new Error(e);
        }
    }
}
