package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * A header of an AMF message: a name, the must-understand flag and a value.
 */
public class AMFHeader {

    private String name;
    private boolean required;
    private Object content;

    /**
     * @param name the header name
     * @param required the must-understand flag
     * @param content the header value
     */
    public AMFHeader(String name, boolean required, Object content) {
        this.name = name;
        this.required = required;
        this.content = content;
    }

    /**
     * @return the header name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if the receiver must understand this header
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @return the header value
     */
    public Object getContent() {
        return content;
    }

    public String toString() {
        return name + "=" + content;
    }
}
