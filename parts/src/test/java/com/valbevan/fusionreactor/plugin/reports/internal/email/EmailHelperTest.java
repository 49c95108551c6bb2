package com.valbevan.fusionreactor.plugin.reports.internal.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.falsemustache.MustacheProcessor;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.falsemustache.TemplateProcessor;
import com.valbevan.fusionreactor.plugin.reports.internal.reports.AttachmentFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The report e-mails: the metric cells the reports build (values, targets scaled to the period,
 * the downtime written and read as HH:MM:SS) and the templates they are merged into.
 */
@SuppressWarnings("deprecation")
public class EmailHelperTest {

    /** One row of metric cells, as the report templates hold them. */
    private static final String ROW = "<tr>{{$row1}}<td><b>{{name}}</b> {{value}} <img src=\"cid:{{arrow}}\"/>"
            + " Previous: {{previous}} {{change}} Target: {{target}} ({{status}})</td>{{/row1}}</tr>"
            + "{{#custom}}<h3>Custom Metrics</h3>{{/custom}}<p>{{fulldate}}</p>";

    private static String render(String template, Map<String, Object> data) throws TemplateException {
        return new TemplateProcessor(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), data).process();
    }

    @Test
    public void reportCellsAreBuiltAndMergedIntoTheTemplate() throws TemplateException {
        AttachmentFlags flags = new AttachmentFlags();
        EmailHelper.ITargetModifier week = new EmailHelper.TargetModifier(7);
        // a daily downtime target of 10 minutes is 70 minutes for a week
        Map<String, String> downtime = EmailHelper.addValues("Downtime", "", 3600000, 5400000, week.modify(600000L), false,
                new EmailHelper.DowntimeModifier(), flags);
        assertEquals("01:30:00", downtime.get("value"));
        assertEquals("01:00:00", downtime.get("previous"));
        assertEquals("+50.00%", downtime.get("change"));
        assertEquals("01:10:00", downtime.get("target"));
        assertEquals("bad", downtime.get("status"));
        assertEquals(EmailHelper.COLOUR_BAD, downtime.get("colour"));
        assertEquals("arrow-up", downtime.get("arrow"));
        assertTrue(flags.isUpUsed() && !flags.isDownUsed() && !flags.isNeutralUsed());

        Map<String, String> uptime = EmailHelper.addValues("Uptime", "", -1, 99.5, 99.0, true,
                new EmailHelper.PercentageModifier(), flags);
        assertEquals("99.50%", uptime.get("value"));
        assertEquals("N/A", uptime.get("previous"));
        assertEquals("", uptime.get("change"));
        assertEquals("arrow-neutral", uptime.get("arrow"));
        assertEquals("good", uptime.get("status"));

        Map<String, String> requests = EmailHelper.addValues("Web Requests", "", 1500, 1234.6, null, true,
                new EmailHelper.IntegerModifier(), flags);
        assertEquals("1,235", requests.get("value"));
        assertEquals("N/A", requests.get("target"));
        assertEquals("none", requests.get("status"));
        assertEquals("arrow-down", requests.get("arrow"));

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("#custom", "false");
        data.put("$row1", Arrays.asList(downtime, uptime));
        data.put("fulldate", "1 May 2024");
        String html = render(ROW, data);
        assertEquals("<tr><td><b>Downtime</b> 01:30:00 <img src=\"cid:arrow-up\"/> Previous: 01:00:00 +50.00% Target: 01:10:00 (bad)</td>"
                + "<td><b>Uptime</b> 99.50% <img src=\"cid:arrow-neutral\"/> Previous: N/A  Target: 99.00% (good)</td></tr>"
                + "<p>1 May 2024</p>", html);

        // a custom metric is compared with the previous period only when it is the same metric
        Map<String, String> custom = EmailHelper.processCustomItem(null, "m1", "m0", new AggregatePackage(1, 3, 2, 4, 10),
                new AggregatePackage(1, 1, 1, 1, 1), 5, true, null);
        assertEquals("m1", custom.get("name"));
        assertEquals("N/A", custom.get("previous"));
        assertEquals(null, EmailHelper.processCustomItem("x", "m1", "m1", null, null, 5, true, null));
    }

    @Test
    public void downtimeTargetsAreReadAsDurations() {
        EmailHelper.DowntimeModifier downtime = new EmailHelper.DowntimeModifier();
        assertEquals(5400000L, downtime.modify("01:30:00"));
        assertEquals(150000L, downtime.modify(" 2:30 "));
        assertEquals(90000L, downtime.modify("90"));
        assertEquals(0L, downtime.modify("1:2:3:4"));
        assertEquals(0L, downtime.modify("ten"));
        assertEquals(0L, downtime.modify((String) null));
        assertEquals("26:00:01", downtime.modify(93601000d));
    }

    @Test
    public void templateListsSectionsAndUnknownTags() throws TemplateException {
        Map<String, Object> first = new HashMap<String, Object>();
        first.put("item", "tea");
        first.put("price", "$3");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("name", "Ann");
        data.put("#admin", "TRUE");
        data.put("$rows", Arrays.asList(first));
        assertEquals("Hi Ann. Admin<ul><li>tea=$3</li></ul>",
                render("Hi {{name}}.{{#admin}} Admin{{/admin}}<ul>{{$rows}}<li>{{item}}={{price}}</li>{{/rows}}</ul>{{unknown}}", data));

        data.put("$rows", Arrays.asList((Object) "not a map"));
        try {
            render("{{$rows}}x{{/rows}}", data);
            fail("list items must be maps");
        } catch (TemplateException expected) {
        }
        try {
            new TemplateProcessor("/no/such/template.html", new HashMap<String, Object>()).process();
            fail("missing resource");
        } catch (TemplateException expected) {
            assertTrue(expected.getMessage().contains("/no/such/template.html"));
        }
        try {
            new TemplateProcessor(new ByteArrayInputStream(new byte[0]), null);
            fail("no data");
        } catch (TemplateException expected) {
        }
    }

    @Test
    public void templateTextBetweenSectionsAndBackslashesInItemsAreKept() throws TemplateException {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("path", "C:\\logs");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("#cloud", "false");
        data.put("$rows", Arrays.asList(item));
        assertEquals("a b c [C:\\logs]",
                render("a {{#cloud}}x{{/cloud}}b{{#cloud}}y{{/cloud}} {{#other}}z{{/other}}c{{#other}}w{{/other}} {{$rows}}[{{path}}]{{/rows}}", data));
    }

    @Test
    public void mustacheTemplatesAndTheirOverrideFile() throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("user", "Ann");
        data.put("items", Arrays.asList("a", "b"));
        String name = "fr.test.template." + System.nanoTime();
        assertEquals("Ann: a;b;", new MustacheProcessor(new StringReader("{{user}}: {{#items}}{{.}};{{/items}}"), name, data).process());

        File override = File.createTempFile("override", ".mustache");
        try {
            FileOutputStream out = new FileOutputStream(override);
            out.write("Bye {{user}}".getBytes(StandardCharsets.UTF_8));
            out.close();
            // a system property named after the template points at a file used instead
            System.setProperty(name, override.getPath());
            assertEquals("Bye Ann", new MustacheProcessor(new StringReader("ignored"), name, data).process());

            System.setProperty(name, override.getPath() + ".missing");
            try {
                new MustacheProcessor(name, "/x.mustache", data).process();
                fail("the override file does not exist");
            } catch (TemplateException expected) {
            }
        } finally {
            System.clearProperty(name);
            override.delete();
        }
    }
}
