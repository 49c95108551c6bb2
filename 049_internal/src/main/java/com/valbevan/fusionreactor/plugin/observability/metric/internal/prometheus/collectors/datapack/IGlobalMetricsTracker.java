/*
 * Contract for the component that keeps built-in and custom series ids and reports them as a
 * JSON-style map.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import java.util.Date;
import java.util.List;
import java.util.Map;

// exposes the tracked built-in and custom series to the collectors
public interface IGlobalMetricsTracker {
    /**
     * Prepended to custom ids in reports, so "/db/q" becomes "/custom/db/q".
     */
    java.lang.String CUSTOM_SERIES_PREFIX = "/custom";

    Map<String, Object> toJsonMap(Date datum);

    List<java.lang.String> getTrackedSeries();

    List<java.lang.String> getTrackedCustomSeries();

    boolean addTrackedCustomSeries(boolean canDiscardExisting, java.lang.String seriesName);

    boolean removeTrackedCustomSeries(java.lang.String seriesName);
}
