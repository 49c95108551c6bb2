package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * An object of a named class (AMF0 custom class, AMF3 typed object); its members are held as for
 * any object, its class in the class definition.
 */
public class AMFObjectWithClassInstance extends AMFObjectInstance {

    /**
     * The class of this object; an AMF3ClassDefinition when read from AMF3.
     */
    private AMFClassDefinition classDefinition;

    /**
     * @param classDefinition the class of the object
     */
    public AMFObjectWithClassInstance(AMFClassDefinition classDefinition) {
        this.classDefinition = classDefinition;
    }

    /**
     * @return the class definition
     */
    public AMFClassDefinition getClassDefinition() {
        return classDefinition;
    }

    /**
     * @return the class name, or "" when there is no class definition
     */
    public String getName() {
        return classDefinition == null || classDefinition.getClassName() == null ? "" : classDefinition.getClassName();
    }

    /**
     * Returns the type name "TypedObject".
     */
    public String getType() {
        return "TypedObject";
    }

    /**
     * The type, class name and keys only (see AMFMixedArray#toString()).
     */
    public String toString() {
        return getType() + ": " + getName() + " " + keySet();
    }
}
