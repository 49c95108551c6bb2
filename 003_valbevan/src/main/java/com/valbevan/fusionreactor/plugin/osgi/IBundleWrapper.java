package com.valbevan.fusionreactor.plugin.osgi;

import org.osgi.framework.Bundle;

/**
 * Interface providing access to bundle meta data
 */
public interface IBundleWrapper {

    /**
     * Get the symbolic name for a bundle.
     */
    String getSymbolicName();

    /**
     * Get the bundle name
     */
    String getBundleName();

    /**
     * Get the current state of the bundle
     */
    int getState();

    /**
     * Get the bundle
     */
    Bundle getBundle();
}
