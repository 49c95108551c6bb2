package com.valbevan.fusionreactor.server.discovery.api;

import java.io.File;
import java.util.Map;

/**
 * A server this JVM runs in, as detected by the {@link IServerLookup}.
 */
public interface IServer {

    /**
     * @return the kind of server
     */
    Server getServer();

    /**
     * @return the server's home directory, or null when this server is not detected
     */
    File getHome();

    /**
     * @return the server's version, or null when it cannot be read
     */
    String getVersion();

    /**
     * @return further details of the server by name (e.g. "tomcat_version"); never null
     */
    Map<String, String> getServerProperties();
}
