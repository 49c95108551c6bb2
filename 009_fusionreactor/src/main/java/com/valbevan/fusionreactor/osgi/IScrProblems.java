/*
 * Exposes a single action, display(), with no arguments or result.
 */
package com.valbevan.fusionreactor.osgi;

public interface IScrProblems {
    public void display();
}
