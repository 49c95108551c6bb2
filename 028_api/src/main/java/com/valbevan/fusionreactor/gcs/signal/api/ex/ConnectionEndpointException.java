package com.valbevan.fusionreactor.gcs.signal.api.ex;

import com.valbevan.fusionreactor.gcs.signal.api.messages.DisconnectMessage;

/**
 * Thrown when the connection to the Cloud Collector cannot be opened or is refused. When the
 * server refused it with a disconnect instruction, that instruction is carried, so the caller can
 * honour its delay.
 */
public class ConnectionEndpointException extends Exception {

    private DisconnectMessage disconnectMessage;

    public ConnectionEndpointException(String message) {
        super(message);
    }

    public ConnectionEndpointException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setDisonnectMessage(DisconnectMessage disconnectMessage) {
        this.disconnectMessage = disconnectMessage;
    }

    /**
     * @return the server's disconnect instruction, or null
     */
    public DisconnectMessage getDisconnectMessage() {
        return disconnectMessage;
    }
}
