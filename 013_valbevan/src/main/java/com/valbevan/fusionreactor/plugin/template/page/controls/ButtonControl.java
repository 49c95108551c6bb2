package com.valbevan.fusionreactor.plugin.template.page.controls;

/**
 * A button. With only a URL it opens that link; with an event function it calls the function instead (the URL is
 * then usually one of the function's arguments).
 */
public class ButtonControl extends Control {

    private String before;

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

    /**
     * @param eventFunction the client-side function called, with the URL as its argument, on a click
     */
    public ButtonControl(String id, String label, String url, String eventFunction) {
        this(id, label, url);
        setEventFunction(eventFunction, url == null ? new String[0] : new String[] {url});
    }

    /**
     * @param iconClass     the CSS classes of the icon, e.g. "icon-bug"
     * @param eventFunction the client-side function called, with the URL as its argument, on a click
     */
    public ButtonControl(String id, String label, String url, String iconClass, String eventFunction) {
        this(id, label, url, eventFunction);
        setIcon(iconClass);
    }

    /**
     * Sets the CSS classes of the icon, for icons that {@link Icon} does not name.
     */
    public void setIcon(String iconClass) {
        this.icon = iconClass;
    }

    /**
     * Sets the client-side function run, with the button, before the event function, e.g. to show that the
     * command is running.
     */
    public void setBefore(String function) {
        this.before = function;
    }

    @Override
    protected String getControlType() {
        return "button";
    }

    @Override
    protected java.util.Map<String, Object> getJsonObject() {
        java.util.Map<String, Object> json = super.getJsonObject();
        if (before != null) {
            json.put("before", before);
        }
        return json;
    }
}
