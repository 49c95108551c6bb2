package com.valbevan.fusionreactor.server.discovery.api;

/**
 * Service that tells which server this JVM runs in.
 */
public interface IServerLookup {

    /**
     * @return the detected server; a server of type {@link Server#UNKNOWN} when none is detected
     */
    IServer getServer();
}
