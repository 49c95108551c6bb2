/*
 * Holds a target object and a reflected Method, either found by name and parameter types or given
 * ready, so that invoke can call it later.
 */
package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility to call a Method for an Object.
 *
 */
public class ObjectMethodInvoker {

    private Object object = null;
    private Method method = null;

    private ObjectMethodInvoker() {
    }

    public ObjectMethodInvoker(Object object, String method,
            Class<?>... parameterTypes) throws SecurityException,
            NoSuchMethodException {
        this.object = object;
        // getDeclaredMethod searches only the runtime class of object, not its superclasses, and a
        // null object throws NullPointerException here.
        this.method = this.object.getClass().getDeclaredMethod(method,
                parameterTypes);
    }

    public ObjectMethodInvoker(Object object, Method method) {
        this.object = object;
        this.method = method;
    }

    public Object invoke(Object[] args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        return method.invoke(object, args);
    }

}
