package com.valbevan.fusionreactor.gcs.signal.api.messages;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A set of metric values ({@link CollectionMessage_Metric}) sent together.
 */
public class CollectionMessage extends BaseMessage {

    public static final String TYPE = "collection";
    public static final String KEY_METRICS = "metrics";

    /**
     * The value of a metric that has no current value; such a value is left out of the JSON.
     */
    public static final float NO_VALUE = Float.NaN;

    private final List<CollectionMessage_Metric> metrics;

    public CollectionMessage(String irmid, List<CollectionMessage_Metric> metrics) {
        super(TYPE, irmid);
        this.metrics = new ArrayList<CollectionMessage_Metric>(metrics);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void writeJson(JSONObject target) {
        JSONArray array = new JSONArray();
        for (CollectionMessage_Metric metric : metrics) {
            JSONObject json = new JSONObject();
            metric.toJson(json);
            array.add(json);
        }
        target.put(KEY_METRICS, array);
    }
}
