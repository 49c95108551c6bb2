package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * Sent by the client at a fixed interval to keep the connection open and show it is alive.
 */
public class PingMessage extends BaseMessage {

    public static final String TYPE = "ping";
    public static final String KEY_SERVER_START_TIME = "server_start_time";

    private final long serverStartTime;

    public PingMessage(String irmid, long serverStartTime) {
        super(TYPE, irmid);
        this.serverStartTime = serverStartTime;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        target.put(KEY_SERVER_START_TIME, serverStartTime);
    }
}
