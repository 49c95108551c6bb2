package com.valbevan.fusionreactor.plugin.amf.types;

/**
 * An interface used by nested AMF3 datatypes.
 * This interface defines a method <code>getType</code> which will return,
 * for each different datatype a string identifying that datatype.
 */
public interface IAMF3Type {

    /**
     * Returns a type identifying string.
     * @return the type
     */
    String getType();
}
