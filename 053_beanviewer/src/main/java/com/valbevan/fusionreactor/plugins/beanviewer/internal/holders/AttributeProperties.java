/*
 * Holds one attribute's identifying string and a changeable cloud-tracking flag, which Jackson
 * reads and writes under the JSON keys "name" and "cloudTracked".
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.holders;

import com.fasterxml.jackson.annotation.JsonProperty;

class AttributeProperties {
    @JsonProperty("name")
    private String string;
    @JsonProperty("cloudTracked")
    private boolean cloudTracked;

    /**
     * Jackson builds instances through this constructor, matching each parameter to its JSON key.
     */
    public AttributeProperties(@JsonProperty("name") String string, @JsonProperty("cloudTracked") boolean cloudTracked) {
        this.string = string;
        this.cloudTracked = cloudTracked;
    }

    public String getString() { return string; }

    public boolean isCloudTracked() { return cloudTracked; }

    public void setCloudTracked(boolean cloudTracked) { this.cloudTracked = cloudTracked; }
}
