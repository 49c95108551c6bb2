package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers.CpuSampler;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers.MemorySampler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The system monitor without Sigar's native library (missing for this machine's architecture, or turned off with the
 * program's own switch "fr.sigar.disabled", used here so that every machine takes the same path): the overview page
 * falls back to what Java tells of the machine (OS, architecture, Java, the file system roots), warns that the rest is
 * missing, and the CPU sampler posts nothing.
 */
public class SystemOverviewTest {

    @Before
    public void withoutSigar() {
        System.setProperty(SigarServiceManager.DISABLED_PROPERTY, "true");
    }

    @After
    public void sigarBack() {
        System.clearProperty(SigarServiceManager.DISABLED_PROPERTY);
    }

    @Test
    public void overviewShowsWhatJavaKnowsOfTheMachine() throws Throwable {
        assertFalse(SigarServiceManager.sigarAvailable());
        // the samplers create the series the page reads, as when the framework activates them
        final ComponentContext context = PageHarness.proxy(ComponentContext.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getBundleContext".equals(name) ? CoreTestSupport.bundleContext(new HashMap<String, Object>()) : null;
            }
        });
        CpuSampler cpu = new CpuSampler() { { activate(context); } };
        new MemorySampler() { { activate(context); } };

        SystemOverview overview = new SystemOverview();
        overview.bindMetroService(new MetroService());
        Map<?, ?> page = (Map<?, ?>) SerializeJson.deSerializeJson(new PageHarness(overview).get("observer", null).body);
        List<?> sections = (List<?>) page.get("sections");
        Map<?, ?> warning = (Map<?, ?>) sections.get(0);
        assertEquals("text", warning.get("type"));
        assertTrue(String.valueOf(warning), String.valueOf(warning).contains("alert-warn"));

        String tables = String.valueOf(sections.get(2)).replace("\\/", "/");
        assertTrue(tables, tables.contains(row("OS", System.getProperty("os.name") + " (" + System.getProperty("os.version")
                + " [" + System.getProperty("os.arch") + "])")));
        assertTrue(tables, tables.contains(row("Java Version", System.getProperty("java.vm.version") + " ("
                + System.getProperty("java.version") + ")")));
        // without Sigar: no up time, and each file system root with no type, usage or size
        assertTrue(tables, tables.contains(row("System Up time: ", "UNKNOWN")));
        for (File root : File.listRoots()) {
            assertTrue(tables, tables.contains(row(root.toString(), "Unknown (Unknown)", "N/A", "0/0")));
        }

        final List<String> posted = new ArrayList<String>();
        cpu.sample(PageHarness.proxy(ISampler.IMetricStore.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                posted.add(String.valueOf(args[0]));
                return null;
            }
        }), null);
        assertEquals(new ArrayList<String>(), posted);
    }

    private static String row(String... values) {
        StringBuilder row = new StringBuilder("{\"cells\":[");
        for (int i = 0; i < values.length; i++) {
            row.append(i == 0 ? "" : ",").append("{\"value\":\"").append(values[i]).append("\"}");
        }
        return row.append("]}").toString();
    }
}
