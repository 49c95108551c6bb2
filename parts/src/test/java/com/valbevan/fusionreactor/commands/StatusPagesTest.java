package com.valbevan.fusionreactor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.commands.fhtml.FHtml;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.CoreTestSupport.RunningRequest;
import com.valbevan.fusionreactor.core.CoreTestSupport.WebCore;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCMetricAggregateProvider;
import com.valbevan.fusionreactor.core.PageMetrics;
import com.valbevan.fusionreactor.core.probe.CompositeMemoryCPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.nanohttpd.RestrictedNanoHTTPD;

import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The status pages of the web UI, each called as UniversalCommandProcessor calls it once a request
 * has passed the licence and login checks, on a request the test runs through the core's request
 * model and on the JVM the test runs in.
 */
public class StatusPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebCore core;
    private RunningRequest app;
    private User observer;
    private JDBCMetricAggregateProvider savedJdbcAverages;

    @Before
    public void startCore() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("metrics.active", "true");
        core = new WebCore(tmp.newFolder("instance"), "pw", settings);
        observer = FusionReactor.userManager.getUser("Observer");
        // made by FusionReactor.init as it starts request tracking and the archive
        savedJdbcAverages = FusionReactor.jdbcMetricAverages;
        FusionReactor.jdbcMetricAverages = JDBCMetricAggregateProvider.instance();
        Archiver.instance().startup();
    }

    @After
    public void stopCore() throws Exception {
        if (app != null) {
            app.stop();
        }
        FusionReactor.jdbcMetricAverages = savedJdbcAverages;
        if (core != null) {
            core.close();
        }
    }

    @Test
    public void statusPagesShowTheRequestsAndTheJvm() throws Exception {
        String main = run(new FHtml("/fusionreactor/fhtml"), observer, new Object[] { RestrictedNanoHTTPD.generateNewResponse() }, "mode", "main");
        assertTrue(main, main.contains("<title>FusionReactor - uitest</title>"));
        assertTrue(main.contains("<frame src=\"/fusionreactor/fhtml?mode=toc\" name=\"toc\">"));
        String toc = run(new FHtml("/fusionreactor/fhtml"), observer, new Object[] { RestrictedNanoHTTPD.generateNewResponse() }, "mode", "toc");
        assertTrue(toc.contains("Running Requests"));
        // a memory graph link for each memory pool of this JVM
        String pool = ManagementFactory.getMemoryPoolMXBeans().get(0).getName();
        assertTrue(pool, toc.contains(pool));

        app = CoreTestSupport.startRequest(true);
        String id = app.request.getRequestId();
        FusionRequest[] running = (FusionRequest[]) FusionReactor.requestMap.values().toArray(new FusionRequest[0]);
        String status = run(new FStatus(), observer, new Object[] { new MemoryProbe(), running });
        assertTrue(status.contains("http://127.0.0.1/app/slow"));
        assertTrue(status.contains("clickDetails(\"" + id + "\")"));
        long max = Runtime.getRuntime().maxMemory() / 1024;
        assertEquals(max, number(status, "Used: \\(\\d+%\\) </td></tr><tr><td>"), max / 50);
        String detail = run(new FRequestDetail(), observer, new Object[] {}, "id", id);
        assertTrue(detail.contains("Status:</td><td width='100%'>Running</td>"));
        assertTrue(detail.contains("/app/slow"));

        app.stop();
        app.thread.join(10000);
        String history = run(new FHistory(), observer, new Object[] { FusionReactor.finishedRequests });
        assertTrue(history.contains("clickDetails(\"" + id + "\")"));
        assertTrue(history.contains("http://127.0.0.1/app/slow"));

        String threads = run(new FShowThreads(), observer, new Object[] {});
        assertTrue(threads.contains(Thread.currentThread().getName()));
        assertTrue(threads.contains("Reference Handler"));

        assertTrue(run(new FMemoryHeapNonHeap(), observer, null).contains("Heap/Non Heap Memory Graph"));
        String crashes = run(new FCrashStats(), observer, new Object[] {}, "type", "timeout");
        assertTrue(crashes.contains("Requests Triggering Timeout Protection"));
        assertTrue(crashes.contains("There are no requests of this type left in the request history."));

        String metrics = run(new FMetrics(), observer, new Object[] { LocalMetricsFactory.getInstance().generate(false) }, "mode", "count");
        assertEquals(max, number(metrics, "Maximum memory \\(KB\\)</td><td align='right'>"), max / 50);
        long used = number(metrics, "Used Memory \\(KB\\)</td><td align='right'>\\(\\d+%\\) ");
        long free = number(metrics, "Free memory \\(KB\\)</td><td align='right'>");
        assertTrue("used " + used + " free " + free + " max " + max, used > 0 && free > 0 && used + free <= max + max / 50);

        User administrator = FusionReactor.userManager.getUser("Administrator");
        String archive = run(new FArchiveStatus(false), administrator, new Object[] { RestrictedNanoHTTPD.generateNewResponse() });
        assertTrue(archive.contains("Archival System Status"));
        assertTrue("the configured retention", archive.contains("<b>Age Target</b> (31 days)"));
    }

    @Test
    public void requestDetailOfARequestNoLongerHeldSaysSoWhilePageMetricsAreOff() throws Exception {
        boolean savedMetricsActive = PageMetrics.active;
        // the core applies its settings as it starts: page metrics at their default (off), never on in this JVM
        FusionReactor.configuration.removeKey("metrics.active");
        PageMetrics.highestPageCounts = null;
        FusionReactor.signalConfigurationChange(false);
        String detail = run(new FRequestDetail(), observer, new Object[] {}, "id", "424242");
        PageMetrics.active = savedMetricsActive;
        assertTrue(detail, detail.contains("The request you selected is no longer available."));
    }

    @Test
    public void memoryPoolGraphFetchesTheDataOfThePoolShown() throws Exception {
        String pool = ManagementFactory.getMemoryPoolMXBeans().get(0).getName();
        // two resource samples, as the probe timer of a running core takes them
        FusionReactor.memoryUsageHistory.add(new CompositeMemoryCPUProbe().capture().copy());
        FusionReactor.memoryUsageHistory.add(new CompositeMemoryCPUProbe().capture().copy());
        String page = run(new FMemoryMXBeans(), observer, null, "name", pool, "type", "Heap memory");
        FusionReactor.memoryUsageHistory.clear();
        Matcher m = Pattern.compile("dataUrl=([^&']*)").matcher(page);
        assertTrue(page, m.find());
        assertTrue(m.group(1), URLDecoder.decode(m.group(1), "UTF-8").endsWith("&name=" + URLEncoder.encode(pool, "UTF-8")));
    }

    private static String run(AbstractCommand command, User user, Object[] args, String... params) throws Exception {
        Properties p = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            p.setProperty(params[i], params[i + 1]);
        }
        command.configure(FusionReactor.configuration, new Properties(), p, user);
        command.doCommand(args);
        return command.getReturnPage();
    }

    /** The number (with thousands separators) that follows the given text (a regular expression). */
    private static long number(String page, String before) {
        Matcher m = Pattern.compile(before + "(?:<[^>]*>|&nbsp;|\\s)*(-?[\\d,]+)").matcher(page);
        assertTrue("no " + before, m.find());
        return Long.parseLong(m.group(1).replace(",", ""));
    }
}
