package com.valbevan.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A properties file such as conf/fram.conf, shared through ConfigurationFactory with another
 * process that edits it too.
 */
public class ConfigurationFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void putKeepsChangesAnotherProcessMadeToTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "conf/fram.conf");
        IConfiguration config = ConfigurationFactory.instance().getConfiguration(file, true);
        config.put("webserver.port", "8088");

        // another process adds a key to the file
        Properties edited = load(file);
        edited.setProperty("instance.name", "manager");
        OutputStream out = new FileOutputStream(file);
        try {
            edited.store(out, null);
        } finally {
            out.close();
        }
        file.setLastModified(file.lastModified() + 2000);

        config.put("webserver.address", "127.0.0.1");

        Properties stored = load(file);
        assertEquals("manager", stored.getProperty("instance.name"));
        assertEquals("8088", stored.getProperty("webserver.port"));
        assertEquals("127.0.0.1", stored.getProperty("webserver.address"));
    }

    private static Properties load(File file) throws Exception {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }
}
