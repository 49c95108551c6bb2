package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of buttons of which one is selected, e.g. the time span of a graph.
 */
public class ToggleControl extends Control {

    private final List<ButtonControl> buttons;
    private String selected;

    public ToggleControl(String id, String label, List<ButtonControl> buttons) {
        this(id, label, buttons, null);
    }

    /**
     * A toggle of the given buttons, the first selected.
     */
    public ToggleControl(String id, String label, ButtonControl... buttons) {
        this(id, label, new ArrayList<ButtonControl>(java.util.Arrays.asList(buttons)),
                buttons.length > 0 ? buttons[0].getId() : null);
    }

    /**
     * @param selected the id of the selected button
     */
    public ToggleControl(String id, String label, List<ButtonControl> buttons, String selected) {
        super(id, label);
        this.buttons = buttons == null ? new ArrayList<ButtonControl>() : buttons;
        this.selected = selected;
    }

    /**
     * @param selected the id of the selected button
     */
    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public List<ButtonControl> getButtons() {
        return buttons;
    }

    @Override
    protected String getControlType() {
        return "toggle";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("buttons", buttons);
        json.put("selected", selected);
        return json;
    }
}
