package com.valbevan.fusionreactor.gcs.signal.api.messages;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The first message on a new connection: identifies this instance and asks to be accepted. The
 * server answers with an Ack carrying "connection_info", or a Nak.
 */
public class ConnectionRequestMessage extends BaseMessage {

    public static final String TYPE = "connect";
    public static final String KEY_FRUID = "fruid";
    public static final String KEY_LICENSE_KEY = "license_key";
    public static final String KEY_CLOUD_GROUPS = "cloud_groups";
    public static final String KEY_SERVER_START_TIME = "server_start_time";
    public static final String KEY_RECOVERY_START = "recovery_start";
    public static final String KEY_CLIENT_FEATURES = "client_features";

    private final String fruid;
    private final String licenseKey;
    private final String[] cloudGroups;
    private final long serverStartTime;
    private final boolean recoveryStart;
    private final String[] clientFeatures;

    /**
     * @param fruid           the instance's FRUID
     * @param licenseKey      the licence key
     * @param cloudGroups     the cloud groups the instance belongs to, or null
     * @param serverStartTime when the instance started, in ms since the epoch
     * @param recoveryStart   true if the instance restarted after a failure
     * @param clientFeatures  the protocol features this client supports
     */
    public ConnectionRequestMessage(String fruid, String licenseKey, String[] cloudGroups, long serverStartTime,
                                    boolean recoveryStart, String[] clientFeatures) {
        super(TYPE, (String) null);
        this.fruid = fruid;
        this.licenseKey = licenseKey;
        this.cloudGroups = cloudGroups;
        this.serverStartTime = serverStartTime;
        this.recoveryStart = recoveryStart;
        this.clientFeatures = clientFeatures == null ? new String[0] : clientFeatures;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        target.put(KEY_FRUID, fruid);
        target.put(KEY_LICENSE_KEY, licenseKey);
        if (cloudGroups == null) {
            target.put(KEY_CLOUD_GROUPS, null);
        } else {
            JSONArray groups = new JSONArray();
            groups.addAll(Arrays.asList(cloudGroups));
            target.put(KEY_CLOUD_GROUPS, groups);
        }
        target.put(KEY_SERVER_START_TIME, serverStartTime);
        target.put(KEY_RECOVERY_START, recoveryStart);
        JSONArray features = new JSONArray();
        features.addAll(Arrays.asList(clientFeatures));
        target.put(KEY_CLIENT_FEATURES, features);
    }
}
