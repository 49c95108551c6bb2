package com.valbevan.fusionreactor.plugin.amf.types;

import java.io.IOException;

/**
 * This exception is thrown if one tries reading from a truncated AMF packet.
 */
public class RecoverableIOException extends IOException {

    /**
     * The message parsed so far; it is marked as truncated.
     */
    private AMFMessage message;
    
    /**
     * @param ioe
     */
    public RecoverableIOException(IOException ioe, AMFMessage message) {
        super(ioe.getMessage());
        // Gives a stack trace at this constructor; the wrapped exception is not kept as the cause.
        this.fillInStackTrace();
        
        this.message = message;
        // A side effect on the shared message: building this exception marks the message
        // truncated, and a null message throws NullPointerException.
        message.setTruncated();
    }

    /**
     * @return Returns the message.
     */
    public AMFMessage getAMFMessage() {
        return message;
    }

}
