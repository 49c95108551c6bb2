package com.valbevan.fusionreactor.gcs.signal.api.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One metric of a {@link CollectionMessage}: its id, name, unit and scale, its aggregate, and
 * either its current value or a list of timed values ({"t": ms, "v": value}).
 */
public class CollectionMessage_Metric {

    private final String id;
    private final CollectionMessage_Aggregate aggregate;
    private final String name;
    private final String unit;
    private final float scaleMaximum;
    private final float scaleMinimum;
    private final float value;
    private final List<Map> values;

    /**
     * A metric with its timed values since a point in time.
     */
    public CollectionMessage_Metric(String id, CollectionMessage_Aggregate aggregate, String name, String unit,
                                    float scaleMaximum, float scaleMinimum, List<Map> values) {
        this.id = id;
        this.aggregate = aggregate;
        this.name = name;
        this.unit = unit;
        this.scaleMaximum = scaleMaximum;
        this.scaleMinimum = scaleMinimum;
        this.value = CollectionMessage.NO_VALUE;
        this.values = new ArrayList<Map>(values);
    }

    /**
     * A metric with its current value, or {@link CollectionMessage#NO_VALUE}.
     */
    public CollectionMessage_Metric(String id, CollectionMessage_Aggregate aggregate, String name, String unit,
                                    float scaleMaximum, float scaleMinimum, float value) {
        this.id = id;
        this.aggregate = aggregate;
        this.name = name;
        this.unit = unit;
        this.scaleMaximum = scaleMaximum;
        this.scaleMinimum = scaleMinimum;
        this.value = value;
        this.values = null;
    }

    @SuppressWarnings("unchecked")
    public void toJson(JSONObject target) {
        target.put("id", id);
        target.put("name", name);
        target.put("unit", unit);
        target.put("scale_max", scaleMaximum);
        target.put("scale_min", scaleMinimum);
        JSONObject aggregateJson = new JSONObject();
        aggregate.toJson(aggregateJson);
        target.put("aggregate", aggregateJson);
        if (values != null) {
            JSONArray valueArray = new JSONArray();
            valueArray.addAll(values);
            target.put("values", valueArray);
        } else if (!Float.isNaN(value)) {
            target.put("value", value);
        }
    }
}
