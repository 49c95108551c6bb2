/*
 * Callback given each class that has been redefined.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IFileLoadHook {
    public void redefinedClass(Class clazz);
}
