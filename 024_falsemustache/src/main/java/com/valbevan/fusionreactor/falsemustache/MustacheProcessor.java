/*
 * Renders a Mustache template into a String with the mustache.java library, merging in a
 * caller-supplied data map. Constructors record either an open reader or a classpath resource
 * path, together with a name, and reject null data. process() then chooses the template source,
 * compiles it under that name and executes it into a StringWriter. A system property whose key is
 * the name, when set, replaces either source with a file path.
 */
package com.valbevan.fusionreactor.falsemustache;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class MustacheProcessor {

    private final Reader source;
    private final String name;
    private final String path;
    private final Map<String, Object> data;

    public MustacheProcessor(InputStream source, String name, Map<String, Object> data) throws TemplateException {
        this(new InputStreamReader(source), name, data);
    }

    public MustacheProcessor(Reader source, String name, Map<String, Object> data) throws TemplateException {
        if (data == null) {
            throw new TemplateException("Must give data to be processed.");
        }

        this.source = source;
        this.name = name;
        this.path = null;
        this.data = data;
    }

    public MustacheProcessor(String path, Map<String, Object> data) throws TemplateException {
        // The path also serves as the name, so the override property key is the path itself.
        this(path, path, data);
    }

    public MustacheProcessor(String name, String path, Map<String, Object> data) throws TemplateException {
        if (data == null) {
            throw new TemplateException("Must give data to be processed.");
        }

        this.source = null;
        this.name = name;
        this.path = path;
        this.data = data;
    }

    public String process() throws TemplateException {
        Reader reader = loadTemplate();
        // A new factory is built on every call, so no compiled template is kept between calls.
        DefaultMustacheFactory defaultMustacheFactory = new DefaultMustacheFactory();

        Mustache mustache = defaultMustacheFactory.compile(reader, name);

        // execute returns the StringWriter it was given, which now holds the rendered text.
        Writer writer = mustache.execute(new StringWriter(), data);
        return writer.toString();
    }

    private Reader loadTemplate() throws TemplateException {
        // The override is checked first; a null name makes getProperty throw NullPointerException
        // before any source is tried.
        String property = System.getProperty(name);
        if (property == null) {
            if (source != null) {
                return source;
            }

            if (path != null) {
                // Returns null when no resource matches, and then the InputStreamReader
                // constructor throws, which is reported below as a TemplateException.
                InputStream resourceAsStream = getClass().getResourceAsStream(path);
                try {
                    return new InputStreamReader(resourceAsStream);
                } catch (Exception e) {
                    throw new TemplateException("Cannot load template: " + path, e);
                }
            }
            throw new TemplateException("Cannot load template: " + name);
        } else {
            File file = new File(property);

            if (!file.exists())
                throw new TemplateException("Provided path does not exist: " + path);

            try {
                return new FileReader(file);
            } catch (Exception e) {
                throw new TemplateException("Cannot load template: " + path, e);
            }
        }
    }
}
