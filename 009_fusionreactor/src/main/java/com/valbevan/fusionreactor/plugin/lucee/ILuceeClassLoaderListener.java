/*
 * Callback that receives a Class object when a class load is reported.
 */
package com.valbevan.fusionreactor.plugin.lucee;

public interface ILuceeClassLoaderListener {

    void classLoaded(Class cls);

}
