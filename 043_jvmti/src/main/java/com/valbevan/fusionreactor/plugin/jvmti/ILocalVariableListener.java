/*
 * Receives each local variable's name, value and type, returning a boolean per variable.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface ILocalVariableListener {

    boolean variable(String variableName, Object variableValue, String type);

}
