package com.valbevan.fusionreactor.plugin.logging.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.archiver.IArchiver;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.impl.JsonSerializer;
import com.valbevan.fusionreactor.plugin.logging.parser.ArchiveParser;
import com.valbevan.fusionreactor.plugin.logging.parser.loader.ArchiveLoader;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive viewer opening a zipped log folder of the program's own logs (as the log rotator archives them), held by
 * the core's archiver in its archive folder (a folder per day, the archive beside its .__PROPS file): the archive's
 * logs are listed, the resource log is parsed with the grammar of log_dashboards.json and graphed, one point
 * per line at the line's capture time.
 */
public class ArchiveViewerPageTest {

    private static final String[] RESOURCE_LOG = {
        "2026-12-12 14:39:51.702 1797086391698 4 1797086356054 MEM 0 6164480 52369 139264 86895 CPU 0 0 REQ 0 0 0 0 0 0.0 0 JDBC 0 0 0 0 0.0 0",
        "",
        "2026-12-12 14:39:56.702 1797086396702 4 1797086356054 MEM 1 6164480 61234 139264 78030 CPU 12.5 40 REQ 3 3 0 0 3 0.6 17 JDBC 2 2 0 2 0.4 5",
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebCore core;
    private PageHarness page;
    private File zip;

    @Before
    public void archiveAndViewer() throws Exception {
        // the core as FusionReactor.init leaves it, its archiver started on the instance's archive folder
        core = new WebCore(folder.newFolder("instance"), "pw", new Properties());
        IArchiver archiver = Archiver.instance();
        archiver.startup();
        File day = new File(archiver.getArchiveSystemFolder(), "20261212");
        day.mkdirs();
        zip = new File(day, "fr-logs-2026-12-12.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        put(out, "fr-logrotator-plugin/resource-0.log", String.join("\n", RESOURCE_LOG) + "\n");
        put(out, "fr-logrotator-plugin/logspan", "1797086391698 1797086396702");
        put(out, "fr-logrotator-plugin/reactor-0.log", "2026-12-12 14:39:51 INFO started\n");
        out.close();
        Properties props = new Properties();
        props.setProperty(IArchiver.PROPS_SOURCE, "uitest");
        props.setProperty(IArchiver.PROPS_COMMENT, "Log Archive Scheduler");
        props.setProperty(IArchiver.PROPS_CREATED, String.valueOf(new GregorianCalendar(2026, 11, 12, 14, 40).getTimeInMillis()));
        props.setProperty(IArchiver.PROPS_SOURCEFILE, "fr-logs.zip");
        props.setProperty(IArchiver.PROPS_INHIBIT_PURGE, "false");
        props.setProperty(IArchiver.PROPS_SPAN_START_EPOCH, "1797086391698");
        props.setProperty(IArchiver.PROPS_SPAN_END_EPOCH, "1797086396702");
        FileOutputStream propsOut = new FileOutputStream(new File(day, zip.getName() + ".__PROPS"));
        props.store(propsOut, null);
        propsOut.close();

        final IConfiguration settings = PageHarness.proxy(IConfiguration.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getIntValueOrDefault".equals(name) ? args[1] : null;
            }
        });
        final ArchiveLoader loader = new ArchiveLoader();
        final ArchiveParser parser = new ArchiveParser() { {
            bindJsonSerializer(new JsonSerializer());
            bindArchiveLoader(loader);
            bindConfiguration(settings);
            activate(null);
        } };
        ArchiveViewerPage viewer = new ArchiveViewerPage();
        viewer.bindArchiveParser(parser);
        viewer.bindArchiveLoader(loader);
        viewer.bindArchiver(archiver);
        page = new PageHarness(viewer);
    }

    @After
    public void stopCore() {
        core.close();
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private Map<?, ?> data(String... params) throws Exception {
        Map<?, ?> answer = (Map<?, ?>) SerializeJson.deSerializeJson(page.get("observer", null, params).body);
        return (Map<?, ?>) ((Map<?, ?>) ((List<?>) answer.get("sections")).get(0)).get("data");
    }

    @Test
    public void archivedResourceLogIsListedOpenedAndGraphed() throws Exception {
        Map<?, ?> listing = (Map<?, ?>) ((List<?>) data("date", "2026-12-12").get("archives")).get(0);
        assertEquals("{\"archive\":{\"uuid\":\"fr-logs-2026-12-12.zip\",\"span\":{\"period\":{\"start\":1797086391698,"
                + "\"end\":1797086396702}},\"logs\":[\"resource-0.log\",\"reactor-0.log\"]}}", listing.toString());

        Map<?, ?> view = data("date", "2026-12-12", "uuid", zip.getName(), "file", "resource-0.log");
        assertEquals(Arrays.asList("GRAPH", "SPREADSHEET", "TEXT"), view.get("alternative"));
        List<?> graphs = (List<?>) ((Map<?, ?>) ((Map<?, ?>) view.get("graph")).get("data")).get("graphs");
        assertEquals(3, graphs.size());
        List<?> memory = (List<?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) graphs.get(0)).get("panels")).get(0)).get("series");
        // one point per line (the empty line is skipped): the capture time against the heap used in KB
        assertEquals("Used", ((Map<?, ?>) memory.get(0)).get("id"));
        assertEquals("[[1797086391698,52369.0],[1797086396702,61234.0]]", String.valueOf(((Map<?, ?>) memory.get(0)).get("data")));
        Map<?, ?> cpu = (Map<?, ?>) graphs.get(1);
        assertEquals(100L, ((Number) cpu.get("fixedMax")).longValue());
        assertEquals("[[1797086391698,0.0],[1797086396702,40.0]]",
                String.valueOf(((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) cpu.get("panels")).get(0)).get("series")).get(1)).get("data")));
    }

    @Test
    public void otherViewsAndBadLogs() throws Exception {
        Map<?, ?> rows = data("date", "2026-12-12", "uuid", zip.getName(), "file", "resource-0.log", "type", "spreadsheet");
        assertEquals(29, ((List<?>) rows.get("columns")).size());
        assertEquals("1797086396702", ((List<?>) ((List<?>) rows.get("mappedLines")).get(1)).get(2));

        // a log without a grammar of its own is shown as text only
        Map<?, ?> text = data("date", "2026-12-12", "uuid", zip.getName(), "file", "reactor-0.log");
        assertEquals(Arrays.asList("TEXT"), text.get("alternative"));
        assertEquals("2026-12-12 14:39:51 INFO started\n", String.valueOf(((Map<?, ?>) ((Map<?, ?>) text.get("file")).get("data")).get("content")));
        assertTrue(page.get("observer", null, "date", "2026-12-12", "uuid", zip.getName(), "file", "reactor-0.log", "type", "graph").body
                .contains("The logfile: reactor-0.log cannot be parsed to the type: graph"));
        assertTrue(page.get("observer", null, "date", "2026-12-12", "uuid", zip.getName(), "file", "resource-9.log").body
                .contains("File does not exist"));
        assertTrue(page.get("observer", null, "date", "2026-12-11", "uuid", zip.getName(), "file", "resource-0.log").body
                .contains("Could not find archive"));

        // a resource line whose capture time is not a number cannot be graphed
        zip.delete();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        put(out, "resource-1.log", RESOURCE_LOG[0].replace("1797086391698", "14:39:52") + "\n");
        out.close();
        assertTrue(page.get("observer", null, "date", "2026-12-12", "uuid", zip.getName(), "file", "resource-1.log").body
                .contains("Logfile: Resource Log has incorrect data shape. Cannot be parsed (14:39:52, "));
    }

    @Test
    public void aQuoteLeftOpenTakesTheRestOfTheLineAsOneColumn() throws Exception {
        zip.delete();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        put(out, "resource-0.log", RESOURCE_LOG[0].substring(0, RESOURCE_LOG[0].length() - 1) + "\"0 more\n");
        out.close();
        Map<?, ?> rows = data("date", "2026-12-12", "uuid", zip.getName(), "file", "resource-0.log", "type", "spreadsheet");
        List<?> line = (List<?>) ((List<?>) rows.get("mappedLines")).get(0);
        assertEquals(29, line.size());
        assertEquals("0 more", line.get(28));
    }
}
