package com.valbevan.fusionreactor.plugin.jvmti.heap.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The memory settings form: the checks its fields carry (run in the browser before the form is sent, and by
 * {@link IControl.Validation#validate(String)} on the server), the HTML form, and a submission of good values.
 */
public class HeapConfigPageTest {

    private final Map<String, Object> settings = new HashMap<String, Object>();
    private PageHarness page;

    @Before
    public void bindConfig() {
        settings.put("Directory", new File("heap"));
        settings.put("MaxEntries", -1);
        settings.put("CanTrimOld", false);
        settings.put("MaxRows", 0);
        settings.put("Filters", "java.lang,java.util");
        settings.put("HeapApiTimeout", -1L);
        settings.put("GcRootsApiTimeout", -1L);
        settings.put("GcRootsMaxDepth", -1);
        HeapConfigPage heapConfigPage = new HeapConfigPage();
        heapConfigPage.bindHeapConfig(PageHarness.proxy(IHeapConfig.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                if (name.startsWith("set")) {
                    settings.put(name.substring(3), args[0]);
                    return null;
                }
                return settings.get(name.startsWith("get") ? name.substring(3) : "CanTrimOld");
            }
        }));
        page = new PageHarness(heapConfigPage);
    }

    @Test
    public void formFieldsRejectBadValuesAndAcceptGoodOnes() throws Exception {
        Map form = (Map) ((List) ((Map) SerializeJson.deSerializeJson(page.get("observer", null).body)).get("sections")).get(0);
        assertEquals("form", form.get("type"));
        Map rows = field(form, "max.rows");
        assertEquals("250", rows.get("value"));
        assertEquals(Arrays.asList("isPositiveInteger", "isRequired"), rows.get("validation"));
        for (String bad : new String[] {"", " ", "-5", "12a", "1.5"}) {
            assertFalse(bad, passes(rows, bad));
        }
        assertTrue(passes(rows, "500"));

        Map entries = field(form, "max.entries"); // not required
        assertEquals("", entries.get("value"));
        assertTrue(passes(entries, ""));
        assertFalse(passes(entries, "-1"));
        assertFalse(passes(field(form, "dir"), "   "));
        assertTrue(passes(field(form, "dir"), "/tmp/heap"));

        String html = page.get("observer", "text/html").body;
        assertTrue(html, html.contains("<form method=\"post\" action=\"reactor?p=debugHeapConfig\">"));
        assertTrue(html, html.contains("<input type=\"text\" name=\"max.rows\" id=\"max.rows\" value=\"250\" required>"));
        assertTrue(html, html.contains("<input type=\"submit\" value=\"Save Settings\">"));
    }

    @Test
    public void savesSubmittedSettings() throws Exception {
        Map answer = (Map) SerializeJson.deSerializeJson(page.get("observer", null, "trim", "true", "max.entries", "",
                "max.rows", "500", "dir", "/tmp/heap", "filters", " a.b\r\n\nc.d, ", "heap.api.timeout", "2000",
                "gc.api.timeout", "", "gc.max.depth", "7").body);
        assertEquals("Settings updated", ((Map) answer.get("response")).get("message"));
        assertEquals(true, settings.get("CanTrimOld"));
        assertEquals(-1, settings.get("MaxEntries"));
        assertEquals(500, settings.get("MaxRows"));
        assertEquals(new File("/tmp/heap"), settings.get("Directory"));
        assertEquals("a.b,c.d", settings.get("Filters"));
        assertEquals(2000L, settings.get("HeapApiTimeout"));
        assertEquals(-1L, settings.get("GcRootsApiTimeout"));
        assertEquals(7, settings.get("GcRootsMaxDepth"));
        // the form shows what was saved
        Map form = (Map) ((List) answer.get("sections")).get(0);
        assertEquals("500", field(form, "max.rows").get("value"));
        assertEquals("a.b\nc.d", field(form, "filters").get("value"));
    }

    /** Whether the value passes every check the field carries. */
    private static boolean passes(Map field, String value) {
        Object checks = field.get("validation");
        for (Object check : checks == null ? Arrays.asList() : (List) checks) {
            if (!IControl.Validation.valueOf((String) check).validate(value)) {
                return false;
            }
        }
        return true;
    }

    private static Map field(Map form, String id) {
        for (Object field : (List) ((Map) form.get("data")).get("fields")) {
            if (id.equals(((Map) field).get("id"))) {
                return (Map) field;
            }
        }
        throw new AssertionError("no field " + id + " in " + form);
    }
}
