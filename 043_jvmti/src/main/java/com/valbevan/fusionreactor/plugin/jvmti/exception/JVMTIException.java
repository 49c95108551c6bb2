package com.valbevan.fusionreactor.plugin.jvmti.exception;

/**
 * Thrown by the native JVMTI calls when the JVM reports an error for the requested operation, for
 * example a breakpoint or field watch that cannot be set. Unchecked, so callers catch it only where
 * they can recover.
 */
public class JVMTIException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JVMTIException(String message) {
        super(message);
    }

    public JVMTIException(String message, Throwable cause) {
        super(message, cause);
    }
}
