package com.valbevan.fusionreactor.plugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.pages.FRSettings;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.ICpuSamplerConfig;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ICpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages.CpuSnapshotListPage;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.pages.CpuSnapshotPerPage;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the plugin UI framework rests on, through pages the plugins build with it: the CPU snapshot list (a
 * table sorted by its order parameter) and a CPU snapshot (the JVM's thread names in the page's JSON), and the core's
 * settings form (posted values checked by the page and the core's configuration before they are saved).
 */
public class FrameworkRulesTest {

    /** A thread name with quotes, a backslash, a tab, a control character, an end of script tag and U+2028. */
    private static final String ODD = "odd \"q\" \\ \t \u0001 </script> \u2028";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Thread> threads = new ArrayList<Thread>();
    private PageHarness list;
    private PageHarness snapshot;

    @Before
    public void bindPages() {
        ICpuSamplerConfig config = PageHarness.proxy(ICpuSamplerConfig.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if ("getFilters".equals(name)) {
                    return "";
                }
                return "getMaxHistorySize".equals(name) ? 10 : "getUIRowLimit".equals(name) ? (Object) 1000 : null;
            }
        });
        final ICpuSampler sampler = new CpuSampler();
        CpuSnapshotListPage listPage = new CpuSnapshotListPage() {
            {
                bindCpuSampler(sampler);
                bindConfigFile(config);
            }
        };
        CpuSnapshotPerPage snapshotPage = new CpuSnapshotPerPage() {
            {
                bindConfigFile(config);
            }
        };
        list = new PageHarness(listPage);
        snapshot = new PageHarness(snapshotPage);
    }

    @After
    public void stopThreads() throws Exception {
        release.countDown();
        for (Thread thread : threads) {
            thread.join(10000);
        }
    }

    /** Starts threads that wait until the test ends. */
    private void startThreads(int count, String name) {
        for (int i = 0; i < count; i++) {
            Thread thread = new Thread(name) {
                public void run() {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // end
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    /** Takes a snapshot through the page's "New Snapshot" button; returns the id of its row. */
    private String takeSnapshot() throws Exception {
        List<String> before = rowIds(json(list.get("observer", null)));
        assertTrue(list.get("observer", null, "op", "snapshot").body.contains("redirect"));
        List<String> after = rowIds(json(list.get("observer", null)));
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    @Test
    public void snapshotTableIsSortedByItsOrderParameter() throws Exception {
        list.get("observer", null, "op", "clear");
        String fewest = takeSnapshot();
        startThreads(5, "more");
        String middle = takeSnapshot();
        startThreads(5, "more");
        String most = takeSnapshot();

        // by thread count (column 2), numerically
        Map descending = json(list.get("observer", null, "order_samplerSnapshotTable", "2:desc"));
        assertEquals(Arrays.asList(most, middle, fewest), rowIds(descending));
        assertEquals(2L, table(descending).get("orderBy"));
        assertEquals(Boolean.FALSE, table(descending).get("ascending"));
        Map ascending = json(list.get("observer", null, "order_samplerSnapshotTable", "2:asc"));
        assertEquals(Arrays.asList(fewest, middle, most), rowIds(ascending));
        assertEquals(Boolean.TRUE, table(ascending).get("ascending"));
        List<Long> counts = new ArrayList<Long>();
        for (Object row : (List) table(ascending).get("rows")) {
            counts.add(Long.valueOf((String) ((Map) ((List) ((Map) row).get("cells")).get(2)).get("value")));
        }
        assertTrue(counts.toString(), counts.get(0) + 5 <= counts.get(1) && counts.get(1) + 5 <= counts.get(2));

        // the HTML page sorts through header links that carry the order parameter
        String html = list.get("observer", "text/html", "order_samplerSnapshotTable", "2:desc").body;
        assertTrue(html, html.indexOf("id=\"" + most + "\"") >= 0
                && html.indexOf("id=\"" + most + "\"") < html.indexOf("id=\"" + fewest + "\""));
        assertTrue(html, html.contains("order_samplerSnapshotTable=2%3Aasc"));
    }

    @Test
    public void threadNamesComeOutEscapedInTheSnapshotJson() throws Exception {
        startThreads(1, ODD);
        String row = takeSnapshot();
        String body = snapshot.get("observer", null, "hid", row.substring("id".length())).body;

        assertFalse(body, body.contains("</script>"));
        assertTrue(body, body.contains("odd \\\"q\\\" \\\\ \\t \\u0001 <\\/script> \\u2028"));
        assertFalse(body.contains("\u0001") || body.contains("\t") || body.contains("\u2028"));
        // read back, the search box suggests the very name
        Map search = null;
        for (Object control : (List) json(body).get("topControls")) {
            if ("search".equals(((Map) control).get("id"))) {
                search = (Map) control;
            }
        }
        assertTrue(String.valueOf(search), ((List) search.get("values")).contains(ODD));
    }

    @Test
    public void settingsFormRefusesBadValuesAndSavesGoodOnes() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("rest.password", Des.enc("secret"));
        for (String key : new String[] {"org.apache.felix.https.keystore.password",
                "org.apache.felix.https.keystore.key.password", "org.apache.felix.https.truststore.password"}) {
            settings.setProperty(key, "");
        }
        settings.setProperty("name", "shop");
        settings.setProperty("enterprise.monitor", "false");
        settings.setProperty("loggers.new", "false");
        settings.setProperty("fr.http.proxy.enabled", "false");
        settings.setProperty("org.apache.felix.https.enable", "false");
        settings.setProperty("org.apache.felix.http.enable", "false");
        settings.setProperty("logfile.dumpsize", "1024");
        settings.setProperty("j2ee.path", "/fusionreactor/");
        settings.setProperty("j2ee.command_suffix", ".cfm");
        settings.setProperty("active", "true");
        settings.setProperty("version", "4");
        settings.setProperty("text", "shop");
        settings.setProperty("html_path", tmp.getRoot().getPath());
        settings.setProperty("webserver.port", "8088");
        Configuration before = FusionReactor.configuration;
        FusionReactor.configuration = new Configuration(settings, tmp.newFile("reactor.conf"));
        Map<String, Object> core = new HashMap<String, Object>();
        ConfigurationService.register(CoreTestSupport.bundleContext(core));
        try {
            final IConfiguration configuration = (IConfiguration) core.get(IConfiguration.class.getName());
            PageHarness page = new PageHarness(new FRSettings() {
                {
                    bindConfiguration(configuration);
                }
            });
            String[] form = {"submit", "", "fr__http__proxyAuthType", "None", "crashprotection__email__server", "",
                    "email__hostname", ""};

            // a number field posted with a letter: the validation error names the field, nothing is saved
            Map bad = json(page.get("manager", null, with(form, "logfile__dumpsize", "12a")));
            assertEquals("Validation Error", response(bad).get("title"));
            assertTrue(String.valueOf(response(bad)), String.valueOf(response(bad).get("message")).contains("logfile.dumpsize"));
            assertEquals(1024, configuration.getIntValue("logfile.dumpsize"));
            // a status code list the page checks itself
            Map badList = json(page.get("manager", null, with(form, "logfile__dumpsize", "2048",
                    "request.statuscode.exclusions", "500-5x3")));
            assertEquals("Cannot convert 5x3 into int.", response(badList).get("message"));
            assertEquals(1024, configuration.getIntValue("logfile.dumpsize"));

            Map good = json(page.get("manager", null, with(form, "logfile__dumpsize", "2048",
                    "request.statuscode.exclusions", "500-503,505")));
            assertEquals("Settings Saved", response(good).get("message"));
            assertEquals(2048, configuration.getIntValue("logfile.dumpsize"));
            assertEquals("500-503,505", configuration.getStringValue("request.statuscode.exclusions"));
            // the form shows the saved value
            assertTrue(page.get("manager", "text/html").body.contains("name=\"logfile__dumpsize\" id=\"logfile__dumpsize\" value=\"2048\""));
        } finally {
            ConfigurationService.unregister();
            FusionReactor.configuration = before;
        }
    }

    private static String[] with(String[] form, String... more) {
        List<String> all = new ArrayList<String>(Arrays.asList(form));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[all.size()]);
    }

    private static Map response(Map page) {
        return (Map) page.get("response");
    }

    private static Map json(PageHarness.Answer answer) {
        return json(answer.body);
    }

    private static Map json(String body) {
        return (Map) SerializeJson.deSerializeJson(body);
    }

    private static Map table(Map page) {
        for (Object section : (List) page.get("sections")) {
            if ("samplerSnapshotTable".equals(((Map) section).get("id"))) {
                return (Map) ((Map) section).get("data");
            }
        }
        return null;
    }

    private static List<String> rowIds(Map page) {
        List<String> ids = new ArrayList<String>();
        Map table = table(page);
        if (table != null) {
            for (Object row : (List) table.get("rows")) {
                ids.add((String) ((Map) row).get("id"));
            }
        }
        return ids;
    }
}
