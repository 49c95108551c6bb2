/*
 * Holds string constants for the signal code: a system configuration key, dotted navigation paths
 * sharing the connection_info prefix, and a message bus topic.
 */
package com.valbevan.fusionreactor.gcs.signal.api;

public interface ISignalConstants {
    public static final String SYSCONFIG_KEY_DEBUG_PRETTY = "fr.gcs.signal.debug.messaging.pretty";
    public static final String NAV_PATH_ACK_CI = "connection_info";
    /**
     * Each path here appends a dotted suffix to NAV_PATH_ACK_CI, so changing that prefix changes
     * all five paths together.
     */
    public static final String NAV_PATH_ACK_CI_SERTICE_TIER = NAV_PATH_ACK_CI + ".service.tier";
    public static final String NAV_PATH_ACK_CI_SERVER_FEATURES = NAV_PATH_ACK_CI + ".server_features";
    public static final String NAV_PATH_ACK_CI_MOTD_ID = NAV_PATH_ACK_CI + ".service.motd.id";
    public static final String NAV_PATH_ACK_CI_MESSAGE = NAV_PATH_ACK_CI + ".service.motd.message";
    public static final String NAV_PATH_ACK_CI_MOTD_URL = NAV_PATH_ACK_CI + ".service.motd.url";

    public static final String BUS_RECONFIGURE_NOW = "fusionreactor/gcs/configuration/reconfigure";
}
