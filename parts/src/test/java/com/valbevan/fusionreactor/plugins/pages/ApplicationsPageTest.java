package com.valbevan.fusionreactor.plugins.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.json.JsonValidator;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountLog;
import com.valbevan.fusionreactor.plugins.metrics.impl.HitCountService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The Applications page (hit counts of web requests) served through the plugin UI framework: its table of hits
 * in JSON and HTML, the table's sort order parameter, and the escaping of cell text in the JSON.
 */
public class ApplicationsPageTest {

    /** A request name with a quote, a backslash, a tab, non-ASCII letters, a control character and U+2028. */
    private static final String ODD = "/alpha \"q\" \\ \t é ☃ \u0001 \u2028";

    private PageHarness page;

    @Before
    public void closeTransactions() throws Exception {
        IConfiguration configuration = PageHarness.proxy(IConfiguration.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getIntValue".equals(name) ? 1000 : null; // the bucket limits
            }
        });
        HitCountService counts = new HitCountService(configuration, PageHarness.proxy(IHitCountLog.class,
                new PageHarness.Handler())) {
        };
        close(counts, "/Beta", 12);
        close(counts, ODD, 3);
        close(counts, "/gamma", 100);

        ApplicationsPage applications = new ApplicationsPage();
        applications.bindCounts(counts);
        page = new PageHarness(applications);
    }

    private static void close(HitCountService counts, String name, int times) {
        for (int i = 0; i < times; i++) {
            BaseTransaction txn = new BaseTransaction("WebRequest", true, true);
            txn.setApplicationName(new ApplicationName("shop"));
            txn.setSubFlavour("GET");
            txn.setTransactionName(new TransactionName(name));
            txn.close();
            counts.hasClosed(txn);
        }
    }

    @Test
    public void rendersTheHitTableAsJsonAndAsHtml() throws Exception {
        PageHarness.Answer json = page.get("observer", "*/*");
        assertEquals("200 OK", json.status);
        assertEquals("application/json", json.mime);
        assertTrue(JsonValidator.validateJson(json.body));
        assertFalse(JsonValidator.validateJson(json.body.substring(0, json.body.length() - 1)));

        Map parsed = (Map) SerializeJson.deSerializeJson(json.body);
        assertEquals("Applications", parsed.get("title"));
        Map chart = section(parsed, "_chart");
        assertEquals("graph", chart.get("type"));
        Map table = section(parsed, "_tbl_hit_");
        assertEquals("collapsible-table", table.get("type"));
        assertEquals("shop", table.get("title"));
        assertEquals(Arrays.asList("Last Seen", "Description", "Memory / Avg Memory (B)",
                "Duration / Avg Duration (ms)", "Hits / Errors", "CPU / Avg CPU"), data(table).get("headers"));
        assertEquals(3L, data(table).get("total"));
        assertTrue(column(parsed, 1).containsAll(Arrays.asList("GET on /Beta", "GET on " + ODD, "GET on /gamma")));

        PageHarness.Answer html = page.get("observer", "text/html,application/xhtml+xml");
        assertEquals("text/html; charset=UTF-8", html.mime);
        assertTrue(html.body, html.body.contains("<h1>Applications</h1>"));
        assertTrue(html.body, html.body.contains("<div class=\"section collapsible-table \" id=\"_tbl_hit_\">"));
        assertTrue(html.body, html.body.contains("<td>GET on /gamma</td><td>"));
        // the column headers sort through links carrying the table's order parameter
        assertTrue(html.body, html.body.contains("<a href=\"reactor?p=_hit_counts&amp;time=3600000&amp;flavor=shop"
                + "&amp;order__tbl_hit_=4%3Aasc\">Hits / Errors</a>"));
    }

    @Test
    public void escapesQuotesBackslashesControlAndUnicodeCharactersOfCells() throws Exception {
        String body = page.get("observer", null).body;
        assertTrue(body, body.contains("GET on \\/alpha \\\"q\\\" \\\\ \\t "));
        assertTrue(body, body.contains("\\u0001"));
        assertTrue(body, body.contains("\\u2028"));
        assertFalse(body.contains("\u0001") || body.contains("\t") || body.contains("\u2028"));
        // read back, the cell holds the very text (é and ☃ went through UTF-8 intact)
        assertTrue(column((Map) SerializeJson.deSerializeJson(body), 1).contains("GET on " + ODD));
    }

    @Test
    public void ordersRowsByTheOrderParameterNumericallyOrAlphabetically() throws Exception {
        Map ascending = get("4:asc");
        assertEquals(Arrays.asList("3", "12", "100"), column(ascending, 4));
        assertEquals(4L, data(section(ascending, "_tbl_hit_")).get("orderBy"));
        assertEquals(Boolean.TRUE, data(section(ascending, "_tbl_hit_")).get("ascending"));

        Map descending = get("4:desc");
        assertEquals(Arrays.asList("100", "12", "3"), column(descending, 4));
        assertEquals(Boolean.FALSE, data(section(descending, "_tbl_hit_")).get("ascending"));

        // text ignores case: "/alpha" < "/Beta" < "/gamma"
        assertEquals(Arrays.asList("GET on " + ODD, "GET on /Beta", "GET on /gamma"), column(get("1:asc"), 1));
        assertEquals(Arrays.asList("GET on /gamma", "GET on /Beta", "GET on " + ODD), column(get("1:desc"), 1));

        // numbers written with thousands separators compare as numbers
        long previous = -1;
        for (String memory : column(get("2:asc"), 2)) {
            long value = Long.parseLong(memory.replace(",", ""));
            assertTrue(previous + " then " + value, value >= previous);
            previous = value;
        }
    }

    @Test
    public void onlyAnInstanceAdministratorClearsTheHistory() throws Exception {
        page.get("observer", null, "cmd", "clear", "flavour", "shop");
        page.get("observer", null, "cmd", "clearall", "flavour", "web");
        Map kept = (Map) SerializeJson.deSerializeJson(page.get("observer", null).body);
        assertEquals(3L, data(section(kept, "_tbl_hit_")).get("total"));

        page.get("manager", null, "cmd", "clear", "flavour", "shop");
        String cleared = page.get("observer", null).body;
        assertTrue(cleared, cleared.contains("There are no tracked Applications."));
    }

    private Map get(String order) throws Exception {
        return (Map) SerializeJson.deSerializeJson(page.get("observer", null, "order__tbl_hit_", order).body);
    }

    private static Map section(Map page, String id) {
        for (Object section : (List) page.get("sections")) {
            if (id.equals(((Map) section).get("id"))) {
                return (Map) section;
            }
        }
        throw new AssertionError("no section " + id + " in " + page);
    }

    private static Map data(Map section) {
        return (Map) section.get("data");
    }

    /** The values of one column of the hit table, top to bottom. */
    private static List<String> column(Map page, int index) {
        List<String> values = new ArrayList<String>();
        for (Object row : (List) data(section(page, "_tbl_hit_")).get("rows")) {
            values.add((String) ((Map) ((List) ((Map) row).get("cells")).get(index)).get("value"));
        }
        return values;
    }
}
