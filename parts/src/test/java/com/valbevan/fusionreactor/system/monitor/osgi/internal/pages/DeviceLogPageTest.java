package com.valbevan.fusionreactor.system.monitor.osgi.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The device log page needs a manager: the user level it registers under, what users below it get (no body, so
 * that the page tracker sends them to the login page), and the delete command only administrators may give.
 */
public class DeviceLogPageTest {

    private static final String LOG = "2026-12-12 <b>disk</b> \"sda\" found\n";

    private final List<String> calls = new ArrayList<String>();
    private PageHarness page;

    @Before
    public void bindLogger() {
        DeviceLogPage deviceLog = new DeviceLogPage();
        deviceLog.bindIFusionLoggerService(PageHarness.proxy(IFusionLoggerService.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                calls.add(name + " " + (args.length > 0 ? args[0] : ""));
                if ("getLogTail".equals(name)) {
                    ((StringBuffer) args[1]).append(LOG);
                }
                return null;
            }
        }));
        page = new PageHarness(deviceLog);
    }

    @Test
    public void usersBelowManagerGetNoBody() throws Exception {
        assertEquals("manager", page.registered.get("user"));
        assertEquals("deviceLog", page.registered.get("__page_guid"));
        for (String user : new String[] {"", "stranger", "observer", "disabled"}) {
            PageHarness.Answer answer = page.get(user, null, "cmd", "delete");
            assertNull(user, answer.body);
            assertEquals("200 OK", answer.status);
        }
        assertEquals("the page did not run", new ArrayList<String>(), calls);
    }

    @Test
    public void managersSeeTheLogAndOnlyAdministratorsMayDeleteIt() throws Exception {
        Map manager = (Map) SerializeJson.deSerializeJson(page.get("manager", null, "cmd", "delete").body);
        Map log = (Map) ((List) manager.get("sections")).get(0);
        assertEquals("file", log.get("type"));
        assertEquals(LOG, ((Map) log.get("data")).get("content"));
        assertFalse(controlIds(manager).contains("delete"));
        assertFalse(calls.contains("deleteLog device-log"));

        Map admin = (Map) SerializeJson.deSerializeJson(page.get("admin", null, "cmd", "delete").body);
        assertTrue(controlIds(admin).contains("delete"));
        assertEquals("deleteLog device-log", calls.get(calls.size() - 2));
        assertEquals("getLogTail device-log", calls.get(calls.size() - 1));

        PageHarness.Answer html = page.get("manager", "text/html");
        assertNotNull(html.body);
        assertTrue(html.body, html.body.contains("<pre>2026-12-12 &lt;b&gt;disk&lt;/b&gt; &quot;sda&quot; found\n</pre>"));
    }

    private static List<Object> controlIds(Map page) {
        List<Object> ids = new ArrayList<Object>();
        for (Object control : (List) page.get("topControls")) {
            ids.add(((Map) control).get("id"));
        }
        return ids;
    }
}
