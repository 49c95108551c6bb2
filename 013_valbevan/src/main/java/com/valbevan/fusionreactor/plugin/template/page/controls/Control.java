package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The common state of controls and form fields: id, label, link, icon, CSS classes, event function with its
 * arguments, confirmation, and the disabled and show-label flags.
 * <p>
 * A control writes itself as one JSON object, {@link #getJsonObject()}: "id", "control" (the kind, e.g. "button",
 * "select", "text"), "label", and only the optional keys that are set: "url", "icon", "classNames", "event"
 * ({"function": name, "args": [...]}), "confirmation", "disabled", "showLabel" (only when false), "onLoad"
 * ({"function": name, "args": [...]}). Subclasses add their own keys.
 */
public abstract class Control implements IControl {

    protected final String id;
    protected String label;
    protected String url;
    protected String icon;
    protected String classNames;
    protected String eventFunction;
    protected String[] eventArguments;
    protected String confirmation;
    protected boolean disabled;
    protected boolean showLabel = true;
    protected String onLoadFunction;
    protected String[] onLoadArguments;

    protected Control(String id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * @return the kind of control written as "control" in the JSON, e.g. "button"
     */
    protected abstract String getControlType();

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setEventFunction(String function) {
        setEventFunction(function, new String[0]);
    }

    public void setEventFunction(String function, String argument) {
        setEventFunction(function, new String[] {argument});
    }

    public void setEventFunction(String function, String[] arguments) {
        this.eventFunction = function;
        this.eventArguments = arguments == null ? new String[0] : arguments;
    }

    public String getEventFunction() {
        return eventFunction;
    }

    /**
     * Sets a client-side function run, with the given arguments, once the page has loaded.
     */
    public void setOnLoad(String function, String... arguments) {
        this.onLoadFunction = function;
        this.onLoadArguments = arguments == null ? new String[0] : arguments;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setIcon(Icon icon) {
        this.icon = icon == null ? null : icon.getCssClass();
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    /**
     * Sets the CSS classes (space separated) of the control.
     */
    public void setClassNames(String classNames) {
        this.classNames = classNames;
    }

    /**
     * @return the control as a map of JSON values; subclasses extend it
     */
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("control", getControlType());
        json.put("label", label);
        if (url != null && url.length() > 0) {
            json.put("url", url);
        }
        if (icon != null) {
            json.put("icon", icon);
        }
        if (classNames != null && classNames.length() > 0) {
            json.put("classNames", classNames);
        }
        if (eventFunction != null) {
            json.put("event", function(eventFunction, eventArguments));
        }
        if (onLoadFunction != null) {
            json.put("onLoad", function(onLoadFunction, onLoadArguments));
        }
        if (confirmation != null) {
            json.put("confirmation", confirmation);
        }
        if (disabled) {
            json.put("disabled", Boolean.TRUE);
        }
        if (!showLabel) {
            json.put("showLabel", Boolean.FALSE);
        }
        return json;
    }

    private static Map<String, Object> function(String name, String[] arguments) {
        Map<String, Object> function = new LinkedHashMap<String, Object>();
        function.put("function", name);
        function.put("args", arguments == null ? new Object[0] : Arrays.asList(arguments));
        return function;
    }

    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject()).toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
