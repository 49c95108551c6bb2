package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * Corresponds to an object in the AMF3 format. 
 */
public class AMFObjectInstance extends AMFMixedArray {

    /**
     * This class inherits all its properties from AMFMixedArray, so it
     * has no interesting members of its own.
     */
}
