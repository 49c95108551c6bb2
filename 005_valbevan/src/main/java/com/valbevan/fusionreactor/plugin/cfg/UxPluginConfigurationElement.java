package com.valbevan.fusionreactor.plugin.cfg;

/**
 * One element of a plugin's configuration form, as returned by
 * {@link com.valbevan.fusionreactor.plugin.IPlugin#getUxPluginConfigurationElements()}.
 * <p>
 * The name is the text shown for the element; the label identifies it: it names the form field,
 * so it is the key under which the submitted value reaches
 * {@link com.valbevan.fusionreactor.plugin.IPlugin#configure(java.util.Map)}, and the element a
 * {@link UxPluginConfigurationResponse} refers to.
 */
public abstract class UxPluginConfigurationElement {

    private final String name;
    private final String label;
    private final String description;

    /**
     * @param name        the text shown for the element
     * @param label       the identifier of the element (form field and configuration key)
     * @param description the help text shown beside the element
     */
    public UxPluginConfigurationElement(String name, String label, String description) {
        this.name = name;
        this.label = label;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
