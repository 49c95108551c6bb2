package com.valbevan.fusionreactor.plugin;

/**
 * Thrown by the {@link IPluginPlatform} when the part of the system a call needs is not (yet)
 * running; {@link IPluginPlatform#systemAvailable()} tells beforehand.
 */
public class SystemUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public SystemUnavailableException() {
        super("The system is not available");
    }

    public SystemUnavailableException(String message) {
        super(message);
    }
}
