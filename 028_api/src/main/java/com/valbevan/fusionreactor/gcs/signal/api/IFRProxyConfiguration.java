package com.valbevan.fusionreactor.gcs.signal.api;

import org.osgi.service.event.Event;

/**
 * The HTTP proxy settings the Cloud connections go through.
 */
public interface IFRProxyConfiguration {

    String getHost();

    /**
     * @return the proxy port, 1080 when none is set
     */
    int getPort();

    String getUsername();

    String getPassword();

    /**
     * @return "basic", "digest", "ntlm", or null (taken as basic)
     */
    String getAuthType();

    /**
     * @return the workstation, for NTLM
     */
    String getWorkstation();

    /**
     * @return the domain, for NTLM
     */
    String getDomain();

    boolean isEnabled();

    /**
     * @return the settings as text, for debug logging
     */
    String dump();

    /**
     * Tells whether a configuration change event changes the proxy setup, so the connections must
     * be restarted.
     *
     * @param event the configuration change
     * @return true if the connections should restart
     */
    boolean shouldRestart(Event event);
}
