package com.valbevan.fusionreactor.gcs.signal.api;

import java.util.Date;
import java.util.Map;

/**
 * Exposes the connector together with its connection state, backend authentication details,
 * metrics and last failure.
 */
public interface ISignalConnectorFactory {
    /**
     * Returns the connector
     *
     * @return the connector
     */
    ISignalConnector getConnector();

    /**
     * Returns whether the client is connected or not
     *
     * @return the connection state of the client
     */
    boolean isConnected();

    /**
     * Returns the information retrieved from the backend during initial connection
     *
     * @return the authentication information
     */
    AuthenticationInformation getAuthenticationInformation();

    /**
     * Returns whether this is enabled
     */
    boolean isEnabled();

    /**
     * Returns the current metric data as key-value pairs.
     *
     * @return current metric data
     */
    Map<String, String> getMetrics();

    /**
     * Returns the connection time
     *
     * @return the connection time
     */
    Date getConnectionTime();

    /**
     * Returns the endpoint that we last attempted to connect to
     *
     * @return the last endpoint that we attempted to connect to
     */
    String getEndpoint();

    /**
     * A hard restart of the client parts
     */
    void restartClient();

    /**
     * Reports only DISCONNECTED or CONNECTED; there is no intermediate connecting state, so
     * callers treat anything not CONNECTED as down.
     */
    ESignalConnectionState getConnectionState();

    long getStartId();

    /**
     * @return the last exception thrown or <code>null</code>
     */
    Exception getLastException();

    public enum ESignalConnectionState {
        DISCONNECTED, CONNECTED
    }

    /**
     * Bus topic names for connector stop and start events; listeners match on these exact strings,
     * so renaming one silently detaches its subscribers.
     */
    public static final String STOP_EVENT_TOPIC = "signal_connector_stop";
    public static final String START_EVENT_TOPIC = "signal_connector_start";
}
