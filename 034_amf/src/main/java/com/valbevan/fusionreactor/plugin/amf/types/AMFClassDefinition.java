package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * The class of a typed (custom class) object: in AMF0 only its name.
 */
public class AMFClassDefinition {

    /**
     * The (remote) class name, e.g. "flex.messaging.messages.RemotingMessage".
     */
    private String className;

    /**
     * @param className the class name
     */
    public AMFClassDefinition(String className) {
        this.className = className;
    }

    /**
     * @return the class name
     */
    public String getClassName() {
        return className;
    }

    public String toString() {
        return className;
    }
}
