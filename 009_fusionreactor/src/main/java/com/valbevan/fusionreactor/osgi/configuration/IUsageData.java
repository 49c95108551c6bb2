/*
 * Reports, for a given product name, whether it is enabled.
 */
package com.valbevan.fusionreactor.osgi.configuration;

public interface IUsageData {

    public boolean isEnabled(String product);

}
