package com.valbevan.fusionreactor.falsemustache;

import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processor for simple generation of text via templates expressed using
 * Mustache-style tags.
 */
@Deprecated
public class TemplateProcessor {
	/**
	 * Reluctant and DOTALL: spans from an opening section tag to the nearest closing tag
	 * with the same name.
	 */
	private static final Pattern SECTION_PATTERN = Pattern.compile("\\{\\{#([^\\}]*)\\}\\}.*?\\{\\{/\\1\\}\\}",
			Pattern.DOTALL);
	private static final Pattern TAG_PATTERN = Pattern.compile("\\{\\{[^\\}]*\\}\\}", Pattern.DOTALL);
	private final String templateName;
	private final Map<String, Object> data;
	private final boolean file;
	private final InputStream templateStream;

	/**
	 * Public const. Given the location of the template and a map of values to be
	 * supplied. The template can be overridden by a file path given in the system
	 * property "fr.mustache.template." followed by the template name without its
	 * first character.
	 * 
	 * @param templateNameOrContents the name of the template resource
	 * @param data the data to be merged into the template
	 *
	 * @throws TemplateException thrown if there is an issue loading the template
	 */
	public TemplateProcessor(String templateNameOrContents, Map<String, Object> data) throws TemplateException {
		// Templates loaded this way are read from a resource or override file, never taken as
		// literal text.
		if (data == null) {
			throw new TemplateException("Must give data to be processed.");
		}
		this.templateName = templateNameOrContents;
		this.templateStream = null;
		this.data = data;
		this.file = true;
	}

	/**
	 * With file false the string is the template text itself; used for list item rendering.
	 */
	private TemplateProcessor(String templateNameOrContents, Map<String, Object> data, boolean file)
			throws TemplateException {
		if (data == null) {
			throw new TemplateException("Must give data to be processed.");
		}
		this.templateName = templateNameOrContents;
		this.templateStream = null;
		this.data = data;
		this.file = file;
	}

	/**
	 * Constructor used to load the template from a stream.
	 * 
	 * @param template the template as a stream
	 * @param data the data to be merged into the template
	 *
	 * @throws TemplateException thrown if there is an issue loading the template
	 */
	public TemplateProcessor(InputStream template, Map<String, Object> data) throws TemplateException {
		if (data == null) {
			throw new TemplateException("Must give data to be processed.");
		}
		this.templateName = null;
		this.templateStream = template;
		this.data = data;
		this.file = true;
	}

	/**
	 * Generate a String containing all the supplied values merged into the
	 * template.
	 * 
	 * @return a String containing all of the supplied values are merged with the
	 *         template
	 * @throws TemplateException thrown if there is an issue loading the template
	 *            data
	 */
	public String process() throws TemplateException {
		String template = loadTemplate();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A key like "#admin" toggles a section: a value whose text is "true" (any case) keeps
			// the body and drops the tags; anything else, null included, removes the whole
			// section.
			if (key.startsWith("#")) {
				String s = String.valueOf(value);
				String id = key.substring(1);
				if (Boolean.valueOf(s)) {
					template = template.replace("{{#" + id + "}}", "");
					template = template.replace("{{/" + id + "}}", "");
				} else {
					// The id is put into the regex unquoted, so regex characters in it change what
					// matches.
					template = Pattern.compile("\\{\\{#" + id + "\\}\\}.*?\\{\\{/" + id + "\\}\\}", Pattern.DOTALL)
							.matcher(template).replaceAll("");
				}
			} else if (key.startsWith("$") && value instanceof List) {
				String id = key.substring(1);
				// Only the body between the first "{{$id}}" and the next "{{/id}}" is captured,
				// because the leading ".*?" and the inner group are reluctant.
				Matcher matcher = Pattern.compile(".*?\\{\\{\\$" + id + "\\}\\}(.*?)\\{\\{/" + id + "\\}\\}.*",
						Pattern.DOTALL).matcher(template);
				if (matcher.matches()) {
					StringBuilder builder = new StringBuilder();
					@SuppressWarnings("unchecked")
					List<Object> vals = (List<Object>) value;
					if (vals.size() != 0) {
						String newTemplate = matcher.group(1);
						for (Object obj : vals) {
							if (obj instanceof Map) {
								// Each item must be a Map; its body is rendered on its own, so
								// outer keys are not visible inside the item.
								TemplateProcessor processor = new TemplateProcessor(newTemplate, (Map<String,Object>) obj, false);
								String processed = processor.process();
								builder.append(processed);
							} else {
								throw new TemplateException("Collection of values are not Maps.");
							}
						}
					}
					// The output is quoted so replaceAll reads "$" and backslashes literally.
					template = Pattern.compile("\\{\\{\\$" + id + "\\}\\}.*?\\{\\{/" + id + "\\}\\}", Pattern.DOTALL)
							.matcher(template).replaceAll(Matcher.quoteReplacement(builder.toString()));
				}
			} else {
				// Plain keys replace every exact "{{key}}"; a null value prints "null".
				template = template.replace("{{" + key + "}}", String.valueOf(value));
			}
		}
		// Tags and sections with no matching data key are removed, so unknown placeholders render
		// as empty.
		template = SECTION_PATTERN.matcher(template).replaceAll("");
		return TAG_PATTERN.matcher(template).replaceAll("");
	}

	private String loadTemplate() throws TemplateException {
		if (!file) {
			return templateName;
		}
		InputStream useStream = null;
		if (templateName == null) {
			useStream = templateStream;
		} else {
			// The first character of the name is dropped to build the key, e.g. "/mail.txt" gives
			// "fr.mustache.template.mail.txt". An empty name throws here.
			String property = System.getProperty("fr.mustache.template." + templateName.substring(1));
			if (property != null) {
				File overrideFile = new File(property);
				// If the property is set but the file is missing, the stream stays null and the
				// classpath resource is not tried.
				if (overrideFile.exists()) {
					try {
						useStream = new FileInputStream(overrideFile);
					} catch (FileNotFoundException e) {
						System.out.println("Unable to load override stream: " + property);
						useStream = this.getClass().getResourceAsStream(templateName);
					}
				}
			} else {
				useStream = this.getClass().getResourceAsStream(templateName);
			}
		}

		if (useStream == null) {
			throw new TemplateException("Unable to locate template: " + templateName);
		}
		try {
			return StreamUtils.streamToString(useStream);
		} catch (IOException e) {
			throw new TemplateException("Unable to load template: " + templateName, e);
		}
	}
}
