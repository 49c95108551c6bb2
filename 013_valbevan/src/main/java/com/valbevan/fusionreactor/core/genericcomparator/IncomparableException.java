package com.valbevan.fusionreactor.core.genericcomparator;

/**
 * The objects of a class cannot be compared by the requested field or method, because the class
 * has no such field or public no-argument method.
 */
public class IncomparableException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncomparableException(String message) {
        super(message);
    }

    public IncomparableException(String message, Throwable cause) {
        super(message, cause);
    }
}
