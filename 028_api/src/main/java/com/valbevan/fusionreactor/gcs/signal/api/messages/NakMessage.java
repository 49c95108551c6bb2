package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * Refuses the message with the same irmid, with the reason as a {@link NakError}. A Nak of a
 * connection request may carry the server's disconnect instruction under the payload key
 * "disconnect", read as a {@link DisconnectMessage}.
 */
public class NakMessage extends BaseMessage {

    public static final String TYPE = "nak";
    public static final String KEY_ERROR = "error";
    public static final String KEY_DISCONNECT = "disconnect";

    private final NakError nakError;

    public NakMessage(String irmid, NakError nakError) {
        super(TYPE, irmid);
        this.nakError = nakError;
    }

    public NakMessage(JSONObject source) {
        super(TYPE, source);
        JSONObject error = asJsonObject(source.get(KEY_ERROR));
        this.nakError = error == null ? null : new NakError(error);
        JSONObject disconnect = asJsonObject(source.get(KEY_DISCONNECT));
        if (disconnect != null) {
            setPayload(KEY_DISCONNECT, new DisconnectMessage(disconnect));
        }
    }

    /**
     * @return the reason, or null if none was given
     */
    public NakError getNakError() {
        return nakError;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        if (nakError != null) {
            JSONObject error = new JSONObject();
            nakError.toJson(error);
            target.put(KEY_ERROR, error);
        }
    }
}
