package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A button on a line of a form, e.g. to test the settings entered above it.
 */
public class ButtonField extends Field {

    private boolean hideButtonLabel;

    public ButtonField(String id, String label, String url) {
        super(id, label, null);
        this.url = url;
    }

    /**
     * @param eventFunction the client-side function called, with the URL as its argument, on a click
     */
    public ButtonField(String id, String label, String url, String eventFunction) {
        this(id, label, url);
        if (eventFunction != null && eventFunction.length() > 0) {
            setEventFunction(eventFunction, url == null ? new String[0] : new String[] {url});
        }
    }

    /**
     * @param hideButtonLabel whether to leave the label column of the form line empty (the button still shows
     *                        its text)
     */
    public void setHideButtonLabel(boolean hideButtonLabel) {
        this.hideButtonLabel = hideButtonLabel;
    }

    @Override
    protected String getControlType() {
        return "button";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        if (hideButtonLabel) {
            json.put("hideButtonLabel", Boolean.TRUE);
        }
        return json;
    }
}
