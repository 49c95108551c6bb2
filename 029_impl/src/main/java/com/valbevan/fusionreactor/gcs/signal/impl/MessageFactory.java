package com.valbevan.fusionreactor.gcs.signal.impl;

import com.valbevan.fusionreactor.gcs.signal.api.messages.AckMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.BaseMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DisconnectMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.ImmediateRequestMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakMessage;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Turns the JSON received from the server into messages, by the "type" key: "ack", "nak",
 * "disconnect" and "ir" (immediate request) are known. Anything else, and text that is not a JSON
 * object, gives null.
 */
public class MessageFactory {

    private static final String LOG_PREFIX = "MessageFactory";

    private final LogService log;

    public MessageFactory(BundleContext context) {
        this.log = LogTools.getLog(context, LOG_PREFIX);
    }

    /**
     * @param text the received text
     * @return the message, or null
     */
    public BaseMessage convert(String text) {
        if (text == null) {
            return null;
        }
        Object parsed;
        try {
            parsed = new JSONParser().parse(text);
        } catch (ParseException e) {
            log.log(LogService.LOG_DEBUG, "Received text is not JSON: " + e);
            return null;
        }
        if (!(parsed instanceof JSONObject)) {
            log.log(LogService.LOG_DEBUG, "Received JSON is not an object.");
            return null;
        }
        return convert((JSONObject) parsed);
    }

    /**
     * @param json the received JSON object
     * @return the message, or null
     */
    public BaseMessage convert(JSONObject json) {
        Object type = json.get(BaseMessage.KEY_TYPE);
        if (AckMessage.TYPE.equals(type)) {
            return new AckMessage(json);
        }
        if (NakMessage.TYPE.equals(type)) {
            return new NakMessage(json);
        }
        if (DisconnectMessage.TYPE.equals(type)) {
            return new DisconnectMessage(json);
        }
        if (ImmediateRequestMessage.TYPE.equals(type)) {
            return new ImmediateRequestMessage(json);
        }
        log.log(LogService.LOG_DEBUG, "Unknown message type: " + type);
        return null;
    }
}
