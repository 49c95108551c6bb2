/*
 * Lets class-load listeners be added to and removed from a watcher.
 */
package com.valbevan.fusionreactor.plugin.lucee;

public interface ILuceeClassLoaderWatcher {

    void removeListener(ILuceeClassLoaderListener listener);

    void addListener(ILuceeClassLoaderListener listener);
}
