package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers.CpuSampler;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.samplers.MemorySampler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The system monitor with Sigar's native library loaded as the program loads it (Debian's libhyperic-sigar-java,
 * /usr/lib/jni/libsigar.so on Java's library path): the overview page shows no warning, this machine's up time, one
 * processor row per CPU and its total memory as the top of the memory graph (as /proc tells them), and the CPU
 * sampler posts the CPU's use.
 */
public class SystemOverviewTest {

    @Test
    public void overviewShowsThisMachinesFigures() throws Throwable {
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
        double upSeconds = Double.parseDouble(proc("uptime").split(" ")[0]);
        List<?> sections = (List<?>) page.get("sections");
        Map<?, ?> graphs = (Map<?, ?>) sections.get(0);
        // no warning that Sigar cannot be used above the graphs
        assertEquals("system_graph", graphs.get("id"));

        Map<?, ?> memory = (Map<?, ?>) ((List<?>) ((Map<?, ?>) graphs.get("data")).get("graphs")).get(1);
        Matcher memTotal = Pattern.compile("MemTotal:\\s+(\\d+) kB").matcher(proc("meminfo"));
        assertTrue(memTotal.find());
        assertEquals(Long.parseLong(memTotal.group(1)) / 1024, ((Number) memory.get("fixedMax")).longValue());

        Map<?, ?> columns = (Map<?, ?>) ((Map<?, ?>) sections.get(1)).get("data");
        Object upTimeRow = rows(((List<?>) columns.get("left")).get(0)).get(0);
        assertEquals("System Up time: ", cell(upTimeRow, 0));
        long shown = 0;
        Map<String, Long> units = new HashMap<String, Long>();
        units.put("Day", 86400000L);
        units.put("Hour", 3600000L);
        units.put("Minute", 60000L);
        units.put("Second", 1000L);
        for (Matcher part = Pattern.compile("(\\d+) (Day|Hour|Minute|Second)").matcher(cell(upTimeRow, 1)); part.find(); ) {
            shown += Long.parseLong(part.group(1)) * units.get(part.group(2));
        }
        assertEquals(cell(upTimeRow, 1), upSeconds * 1000, shown, 2000);

        int cpus = 0;
        for (Matcher processor = Pattern.compile("(?m)^processor\\s*:").matcher(proc("cpuinfo")); processor.find(); cpus++) {
        }
        // the processor table: a header row, then one row per CPU
        assertEquals(1 + cpus, rows(((List<?>) columns.get("right")).get(2)).size());

        final Map<String, Number> posted = new HashMap<String, Number>();
        cpu.sample(PageHarness.proxy(ISampler.IMetricStore.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                posted.put((String) args[0], (Number) args[1]);
                return null;
            }
        }), null);
        for (String use : new String[] {"user", "system", "nice", "wait"}) {
            double percent = posted.get("/com/valbevan/fusionreactor/apm/cpu/" + use).doubleValue();
            assertTrue(use + " " + percent, percent >= 0 && percent <= 100);
        }
    }

    private static String proc(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get("/proc", file)), "UTF-8");
    }

    private static List<?> rows(Object table) {
        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) table).get("data")).get("rows");
    }

    private static String cell(Object row, int index) {
        return (String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) row).get("cells")).get(index)).get("value");
    }
}
