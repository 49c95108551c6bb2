package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import java.util.Date;
import java.util.Map;

/**
 * Supplies the global metrics of a datapack.
 */
public interface IDatapackGlobalMetricsTracker {

    /**
     * @param datum the time the datapack is for
     * @return the globals, the metric list under "metrics" (each metric an id and an aggregate)
     */
    Map<String, Object> toJsonMap(Date datum);
}
