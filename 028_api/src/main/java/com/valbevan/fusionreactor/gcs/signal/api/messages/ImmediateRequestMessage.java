package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * A command from the server to be answered at once by the immediate command responder registered
 * for it. The command's parameters are the payload "detail" (an object).
 */
public class ImmediateRequestMessage extends BaseMessage {

    public static final String TYPE = "ir";
    public static final String KEY_COMMAND = "command";
    public static final String KEY_DETAIL = "detail";

    private final String command;

    public ImmediateRequestMessage(JSONObject source) {
        super(TYPE, source);
        Object commandObject = source.get(KEY_COMMAND);
        this.command = commandObject == null ? null : String.valueOf(commandObject);
        JSONObject detail = asJsonObject(source.get(KEY_DETAIL));
        if (detail != null) {
            setPayload(KEY_DETAIL, detail);
        }
    }

    public String getCommand() {
        return command;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        target.put(KEY_COMMAND, command);
    }
}
