package com.valbevan.fusionreactor.gcs.signal.api;

import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the Cloud Collector told this instance when it accepted the connection request: the service
 * tier, the message of the day and the features the server supports.
 */
public class AuthenticationInformation {

    /**
     * Key under which the information is attached to the acknowledging message's payload.
     */
    private static final String PAYLOAD_KEY = "authentication_information";

    private final int serviceTier;
    private final String motdMessage;
    private final URL motdUrl;
    /**
     * -1 means there is no message of the day.
     */
    private final long motdId;
    private final String[] serverFeatures;

    public AuthenticationInformation(int serviceTier, String motdMessage, URL motdUrl, long motdId, String[] serverFeatures) {
        this.serviceTier = serviceTier;
        this.motdMessage = motdMessage;
        this.motdUrl = motdUrl;
        this.motdId = motdId;
        this.serverFeatures = serverFeatures == null ? new String[0] : serverFeatures;
    }

    public static String getPayloadKey() {
        return PAYLOAD_KEY;
    }

    public int getServiceTier() {
        return serviceTier;
    }

    public String getMotdMessage() {
        return motdMessage;
    }

    public URL getMotdUrl() {
        return motdUrl;
    }

    public long getMotdId() {
        return motdId;
    }

    public String[] getServerFeatures() {
        return serverFeatures.clone();
    }

    /**
     * Matching is exact and case-sensitive, e.g. "simple_compress_gzip".
     */
    public boolean isServerFeature(String feature) {
        for (String serverFeature : serverFeatures) {
            if (serverFeature.equals(feature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The information as display rows, in a fixed order.
     */
    public Map<String, String> getMetricMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("GCS Cloud Handshake - Service Tier", String.valueOf(serviceTier));
        map.put("GCS Cloud Handshake - Server Features", Arrays.asList(serverFeatures).toString());
        map.put("GCS Cloud Handshake - MOTD ID", String.valueOf(motdId));
        map.put("GCS Cloud Handshake - MOTD Message", String.valueOf(motdMessage));
        map.put("GCS Cloud Handshake - MOTD URL", String.valueOf(motdUrl));
        return map;
    }

    @Override
    public String toString() {
        return "AuthenticationInformation" + getMetricMap();
    }
}
