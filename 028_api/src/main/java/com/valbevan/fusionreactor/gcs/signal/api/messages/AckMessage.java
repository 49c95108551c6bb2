package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * Acknowledges the message with the same irmid. A reply to an immediate command carries the
 * responder's answer under the payload key "response".
 */
public class AckMessage extends BaseMessage {

    public static final String TYPE = "ack";

    public AckMessage(String irmid) {
        super(TYPE, irmid);
    }

    public AckMessage(JSONObject source) {
        super(TYPE, source);
    }
}
