package com.valbevan.fusionreactor.plugin.jvmti.exception;

/**
 * Thrown when the JVM does not grant the JVMTI capability an operation needs, for example when
 * another debugger already holds it.
 */
public class JVMTICapabilityException extends JVMTIException {

    private static final long serialVersionUID = 1L;

    public JVMTICapabilityException(String message) {
        super(message);
    }

    public JVMTICapabilityException(String message, Throwable cause) {
        super(message, cause);
    }
}
