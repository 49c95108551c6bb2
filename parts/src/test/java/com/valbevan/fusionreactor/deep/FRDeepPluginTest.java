package com.valbevan.fusionreactor.deep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.settings.Settings;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin the deep component hands the Deep agent (built as DeepComponent.createPlugin builds it): it names the
 * service in the agent's settings, tags each snapshot with the program's version, and gives the agent its credentials
 * (the instance's fruid and the licence key) only when the licence has a key. The licence here is the refusing
 * stand-in's: no key.
 */
public class FRDeepPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    /**
     * DeepComponent.loadDeep on a later start, with the agent jar written by an earlier run: the jar still goes on
     * the system class loader's search path (loading then stops here, as this jar holds no agent).
     */
    @Test
    public void anAgentJarLeftByAnEarlierRunIsAddedToTheSystemClassLoader() throws Exception {
        final File instance = folder.getRoot();
        File jar = new File(instance, "agent-" + DeepVersion.VERSION + ".jar");
        new JarOutputStream(new FileOutputStream(jar)).close();
        new FileOutputStream(new File(instance, "deep_settings.properties")).close();
        final List<JarFile> appended = new ArrayList<JarFile>();
        final Instrumentation instrumentation = proxy(Instrumentation.class, (m, a) -> {
            if (m.equals("appendToSystemClassLoaderSearch")) {
                appended.add((JarFile) a[0]);
            }
            return null;
        });
        DeepComponent component = new DeepComponent();
        component.setConfiguration(proxy(IConfiguration.class, (m, a) ->
                "instance_location".equals(a.length > 0 ? a[0] : null) ? instance.getPath() : null));
        component.setInstrumentationProvider(proxy(IInstrumentationProvider.class, (m, a) -> instrumentation));
        Method loadDeep = DeepComponent.class.getDeclaredMethod("loadDeep");
        loadDeep.setAccessible(true);
        try {
            loadDeep.invoke(component);
        } catch (InvocationTargetException noAgentInThisJar) {
        }
        assertEquals(1, appended.size());
        assertEquals(jar.getPath(), appended.get(0).getName());
        appended.get(0).close();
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
