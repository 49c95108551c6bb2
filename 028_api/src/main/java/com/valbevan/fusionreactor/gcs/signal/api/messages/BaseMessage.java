package com.valbevan.fusionreactor.gcs.signal.api.messages;

import com.valbevan.fusionreactor.gcs.signal.api.responders.EMessageTransportOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A message of the signal protocol. On the wire a message is one JSON object:
 * <pre>
 * { "type": "ack", "irmid": "42", "headers": {...}, "transport_options": ["NO_STORE"], ...payload }
 * </pre>
 * "type" names the kind of message, "irmid" correlates a reply with its request, "headers" and
 * "transport_options" are present only when set; every other key is payload.
 */
public abstract class BaseMessage {

    public static final String KEY_TYPE = "type";
    public static final String KEY_IRMID = "irmid";
    public static final String KEY_HEADERS = "headers";
    public static final String KEY_TRANSPORT_OPTIONS = "transport_options";

    private static final List<String> RESERVED_KEYS = Arrays.asList(KEY_TYPE, KEY_IRMID, KEY_HEADERS, KEY_TRANSPORT_OPTIONS);

    private final String type;
    private final String irmid;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<EMessageTransportOption> transportOptions = new ArrayList<EMessageTransportOption>();
    private final Map<String, Object> payload = new LinkedHashMap<String, Object>();
    /**
     * The JSON a received message was read from; null for a message built here.
     */
    private final JSONObject source;

    /**
     * Builds an outgoing message.
     *
     * @param type  the message type
     * @param irmid the message id, or null for none
     */
    protected BaseMessage(String type, String irmid) {
        this.type = type;
        this.irmid = irmid;
        this.source = null;
    }

    /**
     * Reads the common parts of a received message. Keys other than the reserved ones become the
     * payload; transport options with unknown names are skipped.
     *
     * @param type   the message type
     * @param source the received JSON
     */
    @SuppressWarnings("unchecked")
    protected BaseMessage(String type, JSONObject source) {
        this.type = type;
        this.source = source;
        Object id = source.get(KEY_IRMID);
        this.irmid = id == null ? null : String.valueOf(id);

        Object headerObject = source.get(KEY_HEADERS);
        if (headerObject instanceof Map) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) headerObject).entrySet()) {
                headers.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }

        Object optionObject = source.get(KEY_TRANSPORT_OPTIONS);
        if (optionObject instanceof List) {
            for (Object option : (List<Object>) optionObject) {
                try {
                    transportOptions.add(EMessageTransportOption.valueOf(String.valueOf(option)));
                } catch (IllegalArgumentException e) {
                    // an option this client does not know
                }
            }
        }

        for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) source).entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (!RESERVED_KEYS.contains(key)) {
                payload.put(key, entry.getValue());
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getIrmid() {
        return irmid;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * Replaces the transport options.
     */
    public void setTransportOptions(List<EMessageTransportOption> options) {
        transportOptions.clear();
        if (options != null) {
            transportOptions.addAll(options);
        }
    }

    /**
     * Adds transport options; an option already set is not added twice.
     */
    public void addTransportOptions(EMessageTransportOption... options) {
        for (EMessageTransportOption option : options) {
            if (!transportOptions.contains(option)) {
                transportOptions.add(option);
            }
        }
    }

    public boolean hasTransportOption(EMessageTransportOption option) {
        return transportOptions.contains(option);
    }

    public void setPayload(String key, Object value) {
        payload.put(key, value);
    }

    public Object getPayload(String key) {
        return payload.get(key);
    }

    /**
     * The JSON of the message: for a received message the JSON it was read from (later payload
     * changes are not in it), otherwise a fresh {@link #toJson(JSONObject)}.
     */
    public JSONObject getSource() {
        if (source != null) {
            return source;
        }
        JSONObject json = new JSONObject();
        toJson(json);
        return json;
    }

    /**
     * Walks a dotted path through the message's JSON (see {@link #getSource()}), e.g.
     * "connection_info.service.tier".
     *
     * @param path the dotted path
     * @return the value there, or null when any step is missing or not an object
     */
    public Object nav(String path) {
        Object current = getSource();
        for (String step : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(step);
        }
        return current;
    }

    /**
     * Writes the message into the given JSON object: type, irmid, headers and transport options
     * when set, the payload (payload messages are written as their JSON), then the fields of the
     * message kind.
     */
    @SuppressWarnings("unchecked")
    public void toJson(JSONObject target) {
        target.put(KEY_TYPE, type);
        if (irmid != null) {
            target.put(KEY_IRMID, irmid);
        }
        if (!headers.isEmpty()) {
            JSONObject headerJson = new JSONObject();
            headerJson.putAll(headers);
            target.put(KEY_HEADERS, headerJson);
        }
        if (!transportOptions.isEmpty()) {
            JSONArray optionJson = new JSONArray();
            for (EMessageTransportOption option : transportOptions) {
                optionJson.add(option.name());
            }
            target.put(KEY_TRANSPORT_OPTIONS, optionJson);
        }
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof BaseMessage) {
                JSONObject nested = new JSONObject();
                ((BaseMessage) value).toJson(nested);
                value = nested;
            }
            target.put(entry.getKey(), value);
        }
        writeJson(target);
    }

    /**
     * Writes the fields of the message kind; called last by {@link #toJson(JSONObject)}.
     */
    protected void writeJson(JSONObject target) {
    }

    /**
     * Copies a received JSON value that should be an object into a JSONObject, or null.
     */
    @SuppressWarnings("unchecked")
    protected static JSONObject asJsonObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            json.putAll((Map<Object, Object>) value);
            return json;
        }
        return null;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        toJson(json);
        return getClass().getSimpleName() + json.toJSONString();
    }
}
