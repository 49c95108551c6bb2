package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * An instance of an externalizable AMF3 class: one that writes its own body. The body of the
 * known Flex messaging classes (DSC, DSA, DSK) is decoded into the data object (the common message
 * fields) and into this object's own entries (e.g. "operation", "correlationId", "traits"); the
 * body of any other class is kept whole under the key "".
 */
public class AMFExternalObject extends AMFObject {

    /**
     * The class of the object.
     */
    private AMF3ClassDefinition classDefinition;

    /**
     * The decoded common message fields (body, clientId, destination, headers, messageId,
     * timestamp, timeToLive), or null when the body was not decoded that way.
     */
    private Object data;

    /**
     * @param classDefinition the class of the object
     */
    public AMFExternalObject(AMF3ClassDefinition classDefinition) {
        this.classDefinition = classDefinition;
    }

    /**
     * @return the class definition
     */
    public AMF3ClassDefinition getClassDefinition() {
        return classDefinition;
    }

    /**
     * @return the decoded message fields, or null
     */
    public Object getData() {
        return data;
    }

    /**
     * @param data the decoded message fields
     */
    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Returns the type name "ExternalObject".
     */
    public String getType() {
        return "ExternalObject";
    }

    public String toString() {
        return getType() + ": " + (classDefinition == null ? "" : classDefinition.getClassName()) + " " + keySet();
    }
}
