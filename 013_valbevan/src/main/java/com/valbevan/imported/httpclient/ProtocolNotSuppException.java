package com.valbevan.imported.httpclient;

import java.io.IOException;

/**
 * This exception is thrown when a client requests a protocol that isn't
 * supported.
 */

public class ProtocolNotSuppException extends IOException {
    /**
     * An IOException, so callers catching IOException also receive it.
     */
    public ProtocolNotSuppException() {
    }


    public ProtocolNotSuppException(String s) {
	super(s);
    }
}
