package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;

/**
 * Fills a {@link CustomSection} (or a text section).
 */
public class CustomSectionBuilder {

    private final CustomSection section;

    public CustomSectionBuilder(CustomSection section) {
        this.section = section;
    }

    public CustomSection getSection() {
        return section;
    }

    public void addValue(String name, String value) {
        section.addValue(name, value);
    }

    public void addValue(String name, Boolean value) {
        section.addValue(name, value);
    }

    /**
     * Gives the template any value {@link com.valbevan.fusionreactor.plugin.template.json.SerializeJson} writes.
     */
    public void addValue(String name, Object value) {
        section.addValue(name, value);
    }

    /**
     * Adds a button below the section.
     */
    public ButtonControl addBottomButton(String id, String label, String url) {
        return addBottomButton(id, label, url, false);
    }

    /**
     * Adds a button, possibly disabled, below the section.
     */
    public ButtonControl addBottomButton(String id, String label, String url, boolean disabled) {
        ButtonControl button = new ButtonControl(id, label, url);
        button.setDisabled(disabled);
        section.addBottomControl(button);
        return button;
    }

    public void addClass(String className) {
        section.addClass(className);
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setAsUpdatable(boolean updatable) {
        section.setUpdatable(updatable);
    }
}
