package com.valbevan.fusionreactor.gcs.signal.api.messages;

import com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer.JSONObjectTrimmer;
import com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer.TrimException;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * One period's data of an instance: the global metrics and values, the per application metrics
 * and the extensions. The body is built (and trimmed, when a trimmer is given) once, when the
 * message is made.
 */
public class DatapackMessage extends BaseMessage {

    public static final String TYPE = "datapack";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_GLOBALS = "globals";
    public static final String KEY_APPS = "apps";
    public static final String KEY_EXTENSIONS = "extensions";
    /**
     * The key, inside the globals, of the global metric list.
     */
    public static final String KEY_GLOBAL_METRICS = "metrics";

    private final long timestamp;
    private final JSONObject body = new JSONObject();

    /**
     * @param irmid      the message id
     * @param timestamp  the time the data is for, in ms since the epoch
     * @param globals    the global values and metrics
     * @param apps       one map per application
     * @param extensions the data added by datapack extensions
     * @param trimmer    shortens or drops oversized values of the body, or null for none
     */
    @SuppressWarnings("unchecked")
    public DatapackMessage(String irmid, long timestamp, Map<String, Object> globals, List<Map<String, Object>> apps,
                           Map<String, Object> extensions, JSONObjectTrimmer trimmer) {
        super(TYPE, irmid);
        this.timestamp = timestamp;
        body.put(KEY_TIMESTAMP, timestamp);
        body.put(KEY_GLOBALS, globals);
        body.put(KEY_APPS, apps);
        body.put(KEY_EXTENSIONS, extensions);
        if (trimmer != null) {
            try {
                trimmer.trim(body);
            } catch (TrimException e) {
                // the pack is sent as it is
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A pack is empty when it has no application and no global metric, as after the machine slept
     * through the period.
     */
    public boolean isEmpty() {
        List<?> apps = (List<?>) body.get(KEY_APPS);
        if (apps != null && !apps.isEmpty()) {
            return false;
        }
        Map<?, ?> globals = (Map<?, ?>) body.get(KEY_GLOBALS);
        Object metrics = globals == null ? null : globals.get(KEY_GLOBAL_METRICS);
        return !(metrics instanceof List) || ((List<?>) metrics).isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        target.putAll(body);
    }
}
