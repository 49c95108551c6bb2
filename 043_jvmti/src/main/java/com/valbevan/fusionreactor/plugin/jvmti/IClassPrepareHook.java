/*
 * Callback told which thread is preparing which class.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IClassPrepareHook {

    void prepareClass(Thread thread, Class clazz);

}
