package com.valbevan.fusionreactor.config.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.CoreTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The configuration service the core registers: a change is checked first, then written to
 * conf/reactor.conf and announced through the Event Admin; an invalid change is refused whole.
 * The bundle context is a small in-test registry, so the announcement is seen by a test EventAdmin.
 */
public class ConfigurationServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Map<String, Object> registry = new HashMap<String, Object>();
    private Configuration before;
    private File confFile;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    @Before
    public void startCore() throws Exception {
        registry.put(EventAdmin.class.getName(), new EventAdmin() {
            public void postEvent(Event event) {
                events.add(event);
            }

            public void sendEvent(Event event) {
                events.add(event);
            }
        });
        File html = tmp.newFolder("html");
        confFile = new File(tmp.getRoot(), "conf/reactor.conf");
        Properties p = new Properties();
        p.setProperty("active", "true");
        p.setProperty("version", "4");
        p.setProperty("text", "initial");
        p.setProperty("html_path", html.getPath());
        p.setProperty("webserver.port", "8088");
        ConfigurationHandler.save(new Configuration(p, confFile), confFile);

        before = FusionReactor.configuration;
        FusionReactor.configuration = ConfigurationHandler.load(confFile);
        ConfigurationService.register(CoreTestSupport.bundleContext(registry));
    }

    @After
    public void stop() {
        ConfigurationService.unregister();
        FusionReactor.configuration = before;
    }

    @Test
    public void changeIsCheckedSavedAndAnnounced() throws Exception {
        IConfiguration service = (IConfiguration) registry.get(IConfiguration.class.getName());
        assertNotNull("the core's configuration service is registered", service);

        try {
            service.setValue("webserver.port", "80a");
            fail("a port that is no number was accepted");
        } catch (ConfigurationInvalidException expected) {
            assertEquals("webserver.port", expected.getKey());
        }
        assertEquals(8088, service.getIntValue("webserver.port"));
        assertEquals("8088", ConfigurationHandler.load(confFile).getStringValue("webserver.port"));
        assertEquals(0, events.size());

        service.setValue("webserver.port", "9090");
        assertEquals(9090, FusionReactor.configuration.getIntValue("webserver.port"));
        assertEquals("9090", ConfigurationHandler.load(confFile).getStringValue("webserver.port"));
        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals(ConfigurationService.ANY_CHANGE_TOPIC, event.getTopic());
        assertEquals("9090", event.getProperty("webserver.port"));
        assertNull("unchanged keys are not announced", event.getProperty("text"));

        service.removeKey("webserver.port");
        assertNull(ConfigurationHandler.load(confFile).getStringValue("webserver.port"));
        assertEquals(ConfigurationService.DELETED, events.get(1).getProperty("webserver.port"));
    }
}
