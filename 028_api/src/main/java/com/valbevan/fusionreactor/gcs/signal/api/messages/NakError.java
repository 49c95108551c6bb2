package com.valbevan.fusionreactor.gcs.signal.api.messages;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Why a message was refused: a numeric code (see {@link INakErrorConstants}), a short id, a message
 * and a longer explanation.
 */
public class NakError {

    public static final String KEY_CODE = "code";
    public static final String KEY_ID = "id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_LONG = "message_long";

    private final long code;
    private final String messageId;
    private final String message;
    private final String messageLong;

    public NakError(long code, String message) {
        this(code, null, message, null);
    }

    public NakError(long code, String messageId, String message) {
        this(code, messageId, message, null);
    }

    public NakError(long code, String messageId, String message, String messageLong) {
        this.code = code;
        this.messageId = messageId;
        this.message = message;
        this.messageLong = messageLong;
    }

    /**
     * Reads an error from its JSON; a missing or non-numeric code reads as -1.
     */
    public NakError(Map<?, ?> source) {
        Object codeObject = source.get(KEY_CODE);
        this.code = codeObject instanceof Number ? ((Number) codeObject).longValue() : -1L;
        this.messageId = asString(source.get(KEY_ID));
        this.message = asString(source.get(KEY_MESSAGE));
        this.messageLong = asString(source.get(KEY_MESSAGE_LONG));
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public long getCode() {
        return code;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageLong() {
        return messageLong;
    }

    /**
     * Writes the code and the texts that are set.
     */
    @SuppressWarnings("unchecked")
    public void toJson(JSONObject target) {
        target.put(KEY_CODE, code);
        if (messageId != null) {
            target.put(KEY_ID, messageId);
        }
        if (message != null) {
            target.put(KEY_MESSAGE, message);
        }
        if (messageLong != null) {
            target.put(KEY_MESSAGE_LONG, messageLong);
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        toJson(json);
        return "NakError" + json.toJSONString();
    }
}
