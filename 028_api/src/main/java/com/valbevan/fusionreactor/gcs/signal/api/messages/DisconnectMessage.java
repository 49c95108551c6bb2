package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * Ends the connection. From the server it says when the client may reconnect: the delay is
 * {@link #DELAY_PERMANENT} (never), {@link #DELAY_IMMEDIATE} (at once), {@link #DELAY_DEFERRED}
 * (after the client's own pause) or a number of milliseconds.
 */
public class DisconnectMessage extends BaseMessage {

    public static final String TYPE = "disconnect";
    public static final String KEY_REASON = "reason";
    public static final String KEY_DELAY = "delay";

    public static final long DELAY_PERMANENT = -1L;
    public static final long DELAY_IMMEDIATE = 0L;
    public static final long DELAY_DEFERRED = -2L;

    private final String reason;
    private final long delay;

    /**
     * A disconnect sent by this client; the delay is {@link #DELAY_IMMEDIATE}.
     */
    public DisconnectMessage(String reason) {
        super(TYPE, (String) null);
        this.reason = reason;
        this.delay = DELAY_IMMEDIATE;
    }

    /**
     * Reads a disconnect; a missing or non-numeric delay reads as {@link #DELAY_IMMEDIATE}.
     */
    public DisconnectMessage(JSONObject source) {
        super(TYPE, source);
        Object reasonObject = source.get(KEY_REASON);
        this.reason = reasonObject == null ? null : String.valueOf(reasonObject);
        Object delayObject = source.get(KEY_DELAY);
        this.delay = delayObject instanceof Number ? ((Number) delayObject).longValue() : DELAY_IMMEDIATE;
    }

    public String getReason() {
        return reason;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        target.put(KEY_REASON, reason);
        target.put(KEY_DELAY, delay);
    }
}
