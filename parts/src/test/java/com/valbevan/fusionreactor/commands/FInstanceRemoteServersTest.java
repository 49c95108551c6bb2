package com.valbevan.fusionreactor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Removing an instance from the dashboard's remote servers (FInstance.removeRemoteServer): the
 * entry of that name goes, and the others close up the gap with all their fields kept.
 */
public class FInstanceRemoteServersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebCore core;

    @Before
    public void startCore() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("remoting.server.count", "12");
        for (int i = 0; i < 12; i++) {
            settings.setProperty("remoting.server." + i + ".id", String.valueOf(i));
            settings.setProperty("remoting.server." + i + ".name", "s" + i);
            settings.setProperty("remoting.server." + i + ".password", "pw" + i);
            settings.setProperty("remoting.server." + i + ".url", "http://host" + i + ":8088/fusionreactor/");
            settings.setProperty("remoting.server." + i + ".online", "true");
        }
        core = new WebCore(tmp.newFolder("instance"), "admin-pw", settings);
    }

    @After
    public void stopCore() {
        if (core != null) {
            core.close();
        }
    }

    @Test
    public void removingTheFirstOfTwelveServersKeepsTheOtherEleven() throws Exception {
        FInstance.removeRemoteServer("s0");

        Configuration c = FusionReactor.configuration;
        assertEquals(11, c.getIntValue("remoting.server.count", 0));
        for (int n = 0; n < 11; n++) {
            int old = n + 1;
            assertEquals(String.valueOf(old), c.getStringValue("remoting.server." + n + ".id", null));
            assertEquals("s" + old, c.getStringValue("remoting.server." + n + ".name", null));
            assertEquals("pw" + old, c.getStringValue("remoting.server." + n + ".password", null));
            assertEquals("http://host" + old + ":8088/fusionreactor/", c.getStringValue("remoting.server." + n + ".url", null));
        }
        assertNull(c.getStringValue("remoting.server.11.name", null));
    }
}
