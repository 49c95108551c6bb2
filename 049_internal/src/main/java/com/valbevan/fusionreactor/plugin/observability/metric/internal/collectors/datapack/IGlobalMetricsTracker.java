package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.ITrackedSeriesCollector;

import java.util.Map;

public interface IGlobalMetricsTracker {

    /**
     * Series ids under this prefix are the custom ones.
     */
    String CUSTOM_SERIES_PREFIX = "/custom";

    /**
     * Starts collection of a custom series.
     *
     * @param canDiscardExisting allow discarding an existing tracker.
     * @param seriesName         the series to track.
     * @return true if the tracker was added.
     */
    boolean addTrackedCustomSeries(boolean canDiscardExisting, String seriesName);

    /**
     * Gets the currently configured/active trackers.
     *
     * @return a map of all trackers in this plugin indexed by the series id.
     */
    Map<String, ITrackedSeriesCollector> getTrackersMap();
}
