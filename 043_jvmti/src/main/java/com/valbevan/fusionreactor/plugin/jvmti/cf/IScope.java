package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.util.Iterator;

/**
 * A CFML variable scope (VARIABLES, URL, SESSION, ...) of a paused page, read through the
 * engine's own scope object.
 */
public interface IScope {

    /**
     * The scope name, e.g. "VARIABLES".
     */
    String getName();

    /**
     * The names of the variables in the scope.
     */
    Iterator getKeys();

    int size();

    Object getValue(Object key);

    boolean containsKey(Object key);

    /**
     * Sets a variable in the scope and returns the previous value, if the engine reports one.
     */
    Object put(Object key, Object value);

    /**
     * The engine's scope object.
     */
    Object getScope();
}
