package com.valbevan.fusionreactor.falsemustache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

public class TemplateProcessorTest {

    private static String render(String template, Map<String, Object> data) throws TemplateException {
        return new TemplateProcessor(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), data).process();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void valuesSectionsAndListsAreMerged() throws TemplateException {
        String template = "Hi {{name}}.{{#admin}} Admin{{/admin}}{{#custom}} Custom{{/custom}}"
                + "<ul>{{$rows}}<li>{{item}}={{price}}</li>{{/rows}}</ul>{{unknown}}";
        Map<String, Object> data = map("name", "Ann", "#admin", "TRUE", "#custom", "false",
                "$rows", Arrays.asList(map("item", "tea", "price", "$3"), map("item", "cake", "price", "$4")));

        assertEquals("Hi Ann. Admin<ul><li>tea=$3</li><li>cake=$4</li></ul>", render(template, data));
    }

    @Test
    public void badInputIsRefused() throws Exception {
        try {
            new TemplateProcessor(new ByteArrayInputStream(new byte[0]), null);
            fail("no data");
        } catch (TemplateException expected) {
        }
        try {
            render("{{$rows}}x{{/rows}}", map("$rows", Arrays.asList("not a map")));
            fail("list items must be maps");
        } catch (TemplateException expected) {
        }
        try {
            new TemplateProcessor("/no/such/template.html", new HashMap<String, Object>()).process();
            fail("missing resource");
        } catch (TemplateException expected) {
            assertTrue(expected.getMessage().contains("/no/such/template.html"));
        }
    }

    @Test
    public void mustacheTemplatesAndTheirOverrideFile() throws Exception {
        Map<String, Object> data = map("user", "Ann", "items", Arrays.asList("a", "b"));
        String name = "fr.test.template." + System.nanoTime();
        assertEquals("Ann: a;b;", new MustacheProcessor(new StringReader("{{user}}: {{#items}}{{.}};{{/items}}"), name, data).process());

        File override = File.createTempFile("override", ".mustache");
        try {
            FileOutputStream out = new FileOutputStream(override);
            out.write("Bye {{user}}".getBytes(StandardCharsets.UTF_8));
            out.close();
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
        try {
            new MustacheProcessor(new StringReader(""), name, null);
            fail("no data");
        } catch (TemplateException expected) {
        }
    }
}
