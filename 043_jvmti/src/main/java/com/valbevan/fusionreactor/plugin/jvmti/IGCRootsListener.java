/*
 * Receives the root GCPathEntry of a garbage-collection path tree.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IGCRootsListener {

    public void gcRoots(GCPathEntry root);

}
