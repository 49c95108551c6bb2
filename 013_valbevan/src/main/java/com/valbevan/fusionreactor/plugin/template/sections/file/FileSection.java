package com.valbevan.fusionreactor.plugin.template.sections.file;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The text of a file, e.g. a log, shown as it is. Data: {"content": ...}.
 */
public class FileSection extends Section {

    private final String content;

    public FileSection(String id, String title, String content) {
        super(id, "file", title);
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    protected Map getData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("content", content);
        return data;
    }
}
