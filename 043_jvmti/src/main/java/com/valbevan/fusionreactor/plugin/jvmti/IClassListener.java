/*
 * Callback taking one class per call; the FindClassBy matchers implement it.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IClassListener {

    void classFound(Class clazz);

}
