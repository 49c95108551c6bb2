package com.valbevan.fusionreactor.gcs.signal.api.messages;

import org.json.simple.JSONObject;

/**
 * The aggregate of a metric over a period: sum, count, minimum, maximum and sum of squares.
 */
public class CollectionMessage_Aggregate {

    private final float sum;
    private final long count;
    private final float min;
    private final float max;
    private final float sumOfSquares;

    public CollectionMessage_Aggregate(float sum, long count, float min, float max, float sumOfSquares) {
        this.sum = sum;
        this.count = count;
        this.min = min;
        this.max = max;
        this.sumOfSquares = sumOfSquares;
    }

    @SuppressWarnings("unchecked")
    public void toJson(JSONObject target) {
        target.put("sum", sum);
        target.put("count", count);
        target.put("min", min);
        target.put("max", max);
        target.put("sos", sumOfSquares);
    }
}
