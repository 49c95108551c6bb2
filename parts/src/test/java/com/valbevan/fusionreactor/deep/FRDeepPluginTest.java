package com.valbevan.fusionreactor.deep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.settings.Settings;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The plugin the deep component hands the Deep agent (built as DeepComponent.createPlugin builds it): it names the
 * service in the agent's settings, tags each snapshot with the program's version, and gives the agent its credentials
 * (the instance's fruid and the licence key) only when the licence has a key. The licence here is the refusing
 * stand-in's: no key.
 */
public class FRDeepPluginTest {

    @Test
    public void thePluginNamesTheServiceTagsSnapshotsAndGivesNoCredentialsWithoutALicenceKey() {
        final Map<String, String> conf = new HashMap<String, String>();
        conf.put("name", "Tomcat1");
        conf.put("fruid", "fruid-0123456789");
        IConfiguration configuration = proxy(IConfiguration.class, (m, a) ->
                m.equals("getStringValueOrDefault") ? (conf.containsKey(a[0]) ? conf.get(a[0]) : a[1]) : null);
        ILicenseAccess licence = proxy(ILicenseAccess.class, (m, a) -> null);
        FRDeepPlugin plugin = new FRDeepPlugin(configuration, licence, "9.1.0");

        // the agent's own settings keep their attributes and gain the service name
        Settings settings = new Settings();
        settings.setResource(Resource.create(Collections.singletonMap("deep.agent", "1.2.8")));
        assertSame(plugin, plugin.configure(settings, null));
        assertEquals("Tomcat1", settings.getResource().getAttributes().get("service.name"));
        assertEquals("1.2.8", settings.getResource().getAttributes().get("deep.agent"));

        assertEquals(Collections.singletonMap("fr_version", "9.1.0"), plugin.decorate(settings, null).getAttributes());
        assertTrue("no licence key, no credentials", plugin.provide().isEmpty());

        // an instance without a name gives the agent no service name
        conf.remove("name");
        assertTrue(plugin.createResource().getAttributes().isEmpty());
    }

    private interface Answer {
        Object call(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, final Answer answer) {
        return (T) Proxy.newProxyInstance(FRDeepPluginTest.class.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> m.getDeclaringClass() == Object.class ? (m.getName().equals("equals") ? p == a[0]
                        : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName())
                        : answer.call(m.getName(), a == null ? new Object[0] : a));
    }
}
