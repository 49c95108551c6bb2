package com.valbevan.fusionreactor.gcs.signal.api.ex;

import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;

/**
 * Thrown by an immediate command responder that cannot carry out the command; the framework
 * answers the command with a Nak carrying the error.
 */
public class ImmediateCommandExcecutionException extends Exception {

    private final NakError error;

    /**
     * No NakError: the framework builds a generic one from the message.
     */
    public ImmediateCommandExcecutionException(String message) {
        super(message);
        this.error = null;
    }

    /**
     * The message of the exception is the error's message.
     */
    public ImmediateCommandExcecutionException(NakError error) {
        super(error == null ? null : error.getMessage());
        this.error = error;
    }

    /**
     * @return the error to send back, or null
     */
    public NakError getError() {
        return error;
    }
}
