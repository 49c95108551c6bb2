package com.valbevan.fusionreactor.plugin.amf.types;

import java.util.ArrayList;
import java.util.List;

/**
 * An AMF3 class definition (traits): the class name, whether instances are externalizable or
 * dynamic, and the names of the sealed members in the order their values are written.
 */
public class AMF3ClassDefinition extends AMFClassDefinition {

    private boolean externalizable;
    private boolean dynamic;

    /**
     * The sealed member names, in stream order.
     */
    private List properties = new ArrayList();

    /**
     * @param className the class name ("" for an anonymous object)
     * @param externalizable whether instances write their own body
     * @param dynamic whether instances carry extra name/value pairs after the sealed members
     */
    public AMF3ClassDefinition(String className, boolean externalizable, boolean dynamic) {
        super(className);
        this.externalizable = externalizable;
        this.dynamic = dynamic;
    }

    /**
     * Appends a sealed member name.
     * @param name the member name
     */
    public void addProperty(String name) {
        properties.add(name);
    }

    /**
     * @param index the position of the member, from 0
     * @return the member name at that position
     */
    public String getProperty(int index) {
        return (String) properties.get(index);
    }

    /**
     * @return the number of sealed members
     */
    public int getMemberCount() {
        return properties.size();
    }

    /**
     * @param name a member name
     * @return true if it is one of the sealed members
     */
    public boolean containsProperty(String name) {
        return properties.contains(name);
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    public boolean isDynamic() {
        return dynamic;
    }
}
