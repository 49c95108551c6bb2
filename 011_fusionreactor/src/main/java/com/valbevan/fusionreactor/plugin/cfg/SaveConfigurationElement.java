/*
 * Configuration element whose name, label and description are all null. It only carries a function
 * name and a current string, both fixed at construction.
 */
package com.valbevan.fusionreactor.plugin.cfg;

public class SaveConfigurationElement extends UxPluginConfigurationElement {
    private String functionName;
    private String current;

    public SaveConfigurationElement(String functionName, String current) {
        super(null, null, null);
        this.functionName = functionName;
        this.current = current;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getCurrent() {
        return current;
    }
}
