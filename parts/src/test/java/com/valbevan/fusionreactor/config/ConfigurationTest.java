package com.valbevan.fusionreactor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.codecs.Des;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The instance configuration, conf/reactor.conf: read, validated and written back the way
 * FusionReactor.init and the settings commands do it.
 */
public class ConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File confFile;

    @Before
    public void writeReactorConf() throws Exception {
        File instance = tmp.newFolder("instance");
        File html = new File(instance, "html");
        assertTrue(html.mkdirs());
        confFile = new File(instance, "conf/reactor.conf");
        assertTrue(confFile.getParentFile().mkdirs());

        Properties p = new Properties();
        p.setProperty("active", "true");
        p.setProperty("version", String.valueOf(Configuration.CURRENT_VERSION));
        p.setProperty("text", "initial");
        p.setProperty("html_path", html.getPath());
        p.setProperty("webserver.port", "8088");
        p.setProperty("serializer.active", "OFF");
        p.setProperty("rest.password", Des.enc("s3cret pass"));
        OutputStream out = new FileOutputStream(confFile);
        try {
            p.store(out, null);
        } finally {
            out.close();
        }
    }

    @Test
    public void loadsValidatesAndSavesReactorConf() throws Exception {
        Configuration config = ConfigurationHandler.load(confFile);
        config.assertValidity();
        assertEquals(confFile, config.getFile());
        assertEquals(8088, config.getIntValue("webserver.port"));
        // DES-encoded keys are read back in plain text; a value not in encoded form is kept as is.
        assertEquals("s3cret pass", config.getEncodedValue("rest.password"));
        assertEquals("plain", Des.dec("plain"));

        config.setValue("webserver.port", "9090");
        config.setValue("text", "changed by test");
        ConfigurationHandler.save(config, config.getFile());

        Configuration reread = ConfigurationHandler.load(confFile);
        reread.assertValidity();
        assertEquals(9090, reread.getIntValue("webserver.port"));
        assertEquals("changed by test", reread.getStringValue("text"));
        assertEquals("s3cret pass", reread.getEncodedValue("rest.password"));
    }

    @Test
    public void badValuesAreRefusedWithTheirKey() throws Exception {
        assertInvalid("webserver.port", "80a", "webserver.port", 3);
        assertInvalid("serializer.active", "SOMETIMES", "serializer.active", 1);
        assertInvalid("crashprotection.freemem", "101", "crashprotection.freemem", 3);
        assertInvalid("j2ee.path", "fr", "j2ee.path", 3);
        assertInvalid("html_path", new File(tmp.getRoot(), "missing").getPath(), "html_path", 3);

        Configuration noHtmlPath = ConfigurationHandler.load(confFile);
        noHtmlPath.removeKey("html_path");
        ConfigurationInvalidException missing = invalid(noHtmlPath);
        assertEquals("html_path", missing.getKey());
        assertEquals(0, missing.getExceptionType());
    }

    @Test
    public void badRegularExpressionsAreRefused() throws Exception {
        Configuration stringFilter = ConfigurationHandler.load(confFile);
        stringFilter.setValue("stringfilter.active", "true");
        stringFilter.setValue("stringfilter.count", "1");
        stringFilter.setValue("stringfilter.0.string", "([a-z]");
        stringFilter.setValue("stringfilter.0.regex", "true");
        assertTrue(invalid(stringFilter).getMessage().contains("([a-z]"));
        // the same text is a good plain string
        stringFilter.setValue("stringfilter.0.regex", "false");
        stringFilter.assertValidity();

        Configuration watchlist = ConfigurationHandler.load(confFile);
        watchlist.setValue("reactor.watchlist.count", "1");
        watchlist.setValue("reactor.watchlist.0.regex", "true");
        watchlist.setValue("reactor.watchlist.0.string", "/app/[");
        assertNotNull(invalid(watchlist));
        watchlist.setValue("reactor.watchlist.0.string", "/app/.*");
        watchlist.assertValidity();
        watchlist.removeKey("reactor.watchlist.0.regex");
        assertEquals("reactor.watchlist.0.regex", invalid(watchlist).getKey());
    }

    private void assertInvalid(String key, String value, String expectedKey, int expectedType) throws Exception {
        Configuration config = ConfigurationHandler.load(confFile);
        config.setValue(key, value);
        ConfigurationInvalidException e = invalid(config);
        assertEquals(value, expectedKey, e.getKey());
        assertEquals(value, expectedType, e.getExceptionType());
    }

    private static ConfigurationInvalidException invalid(Configuration config) {
        try {
            config.assertValidity();
        } catch (ConfigurationInvalidException e) {
            return e;
        }
        fail("the configuration was accepted");
        return null;
    }
}
