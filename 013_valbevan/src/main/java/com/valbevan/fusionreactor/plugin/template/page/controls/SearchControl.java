package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A search box that suggests the given values as the user types and reloads the page with the text in the
 * "search" parameter.
 */
public class SearchControl extends Control {

    private final List<String> values;

    /**
     * @param label  the placeholder text of the box
     * @param page   the id of the page searched
     * @param values the values suggested
     */
    public SearchControl(String label, String page, List<String> values) {
        super("search", label);
        this.url = Link.reactorCommand(page);
        this.values = values == null ? new ArrayList<String>() : values;
    }

    @Override
    protected String getControlType() {
        return "search";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("values", values);
        return json;
    }
}
