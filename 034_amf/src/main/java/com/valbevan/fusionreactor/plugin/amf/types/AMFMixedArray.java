package com.valbevan.fusionreactor.plugin.amf.types;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Corresponds to a mixed (ECMA) array in AMF: named children kept in the order they were read, and
 * indexed children stored under their index as a string key ("0", "1", ...).
 * <p>
 * Equality is identity, as for the object tables of the AMF format: two arrays with the same
 * contents are still two objects, and an array may (through references) contain itself.
 */
public class AMFMixedArray extends LinkedHashMap<String, Object> implements IAMF3Type {

    /**
     * Returns the type name "MixedArray".
     */
    public String getType() {
        return "MixedArray";
    }

    /**
     * Returns the keys in the order they were put, as a new list.
     * @return the keys
     */
    public List getKeysInOrder() {
        return new ArrayList(keySet());
    }

    /**
     * Identity, so that the reference tables of the (de)serializers find this very object.
     */
    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
     * The type and the keys only, never the values, so an array reachable from itself prints
     * without recursing (e.g. "Object [body, clientId]").
     */
    public String toString() {
        return getType() + " " + keySet();
    }
}
