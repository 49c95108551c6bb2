package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.Map;

/**
 * A button. With only a URL it opens that link; with an event function it calls the function instead (the URL is
 * then usually one of the function's arguments).
 */
public class ButtonControl extends Control {

    /**
     * @param id    the button id, unique on the page
     * @param label the button text
     * @param url   the link the button opens (may be empty or null)
     */
    public ButtonControl(String id, String label, String url) {
        super(id, label);
        this.url = url;
    }

    public ButtonControl(String id, String label, String url, Icon icon) {
        this(id, label, url);
        setIcon(icon);
    }

    /**
     * @param eventFunction the client-side function called, with the URL as its argument, on a click
     */
    public ButtonControl(String id, String label, String url, Icon icon, String eventFunction) {
        this(id, label, url, icon);
        setEventFunction(eventFunction, url == null ? new String[0] : new String[] {url});
    }

    @Override
    protected String getControlType() {
        return "button";
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        return super.getJsonObject();
    }
}
