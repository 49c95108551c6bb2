package com.valbevan.fusionreactor.server.discovery.api;

/**
 * The kinds of server the server lookup can detect. The name is what the lookup reports as the
 * server "type", e.g. "TOMCAT".
 */
public enum Server {
    UNKNOWN,
    COMMANDBOX,
    COLDFUSION,
    LUCEE,
    RAILO,
    JETTY,
    JBOSS,
    WILDFLY,
    GLASSFISH,
    TOMCAT,
    /**
     * The administration manager (FRAM).
     */
    FRAM
}
