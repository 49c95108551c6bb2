/*
 * Receives line table entries, each a start position with its source line number.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface ILineNumberListener {
    public void lineNumber(long startLocation, int lineNumber);
}
