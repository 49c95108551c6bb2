package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * Corresponds to an Object in AMF3, with both indexed and non-indexed children.
 */
public class AMFObject extends AMFMixedArray {

    /**
     * Returns the type name "Object".
     */
    public String getType() {
        // Only the type name differs from AMFMixedArray; the children are handled there.
        return "Object";
    }

}
