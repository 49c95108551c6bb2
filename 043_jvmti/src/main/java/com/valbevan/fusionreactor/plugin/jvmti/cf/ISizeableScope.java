package com.valbevan.fusionreactor.plugin.jvmti.cf;

/**
 * A scope whose size is cheap to read and worth showing beside its name.
 */
public interface ISizeableScope extends IScope {
}
