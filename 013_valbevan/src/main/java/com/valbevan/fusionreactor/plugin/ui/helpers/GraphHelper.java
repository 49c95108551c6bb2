package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared pieces of graph pages: the aggregation buttons and graph series built from metric series.
 * <p>
 * The aggregation of a graph is the request parameter "type": "none" for the live values, or the name of a metric
 * series aggregator ("5s", "1m", "1h") for its averages over that period.
 */
public class GraphHelper {

    /**
     * The aggregation of the live values.
     */
    public static final String LIVE = "none";

    private GraphHelper() {
    }

    /**
     * Builds the button of one aggregation for a graph's aggregation toggle; its id is "agg_" + the aggregation, and
     * it calls the client-side function "changeAggregation" with the aggregation.
     *
     * @param aggregation the aggregation, e.g. "none" or "5s"
     * @param label       the button text, e.g. "Live" or "1 Hour"
     */
    public static ButtonControl buildAggButton(String aggregation, String label) {
        ButtonControl button = new ButtonControl("agg_" + aggregation, label, "");
        button.setEventFunction("changeAggregation", aggregation);
        return button;
    }

    /**
     * Builds a line series of the live values of a metric series, named, described and scaled as the metric series
     * is.
     *
     * @param metro the metric store
     * @param id    the id of the metric series
     */
    public static GraphSeries buildSeriesFromMetro(IMetro metro, String id) {
        Series<?> series = metro == null ? null : metro.getSeries(id);
        if (series == null) {
            return new GraphSeries(id);
        }
        Number min = series.getScaleMinimum();
        Number max = series.getScaleMaximum();
        GraphSeries graphSeries = new GraphSeries(id, series.getShortName(), series.getDescription(), GraphSeries.Type.line,
                min == null ? 0 : min.longValue(), max == null ? 100 : max.longValue(), null, null, LIVE);
        graphSeries.setSeriesData(seriesData(series, LIVE));
        return graphSeries;
    }

    /**
     * @param series      a metric series
     * @param aggregation "none" for the live values, else the name of one of the series' aggregators
     * @return the points of the series, each [time in milliseconds, value]; the aggregated points give the mean
     */
    public static List<List<?>> seriesData(Series<?> series, String aggregation) {
        List<List<?>> points = new ArrayList<List<?>>();
        if (series == null) {
            return points;
        }
        if (aggregation == null || LIVE.equals(aggregation)) {
            for (Metric<?> metric : series.getDiscreteValues()) {
                if (metric.getValue() instanceof Number) {
                    points.add(Arrays.asList(metric.getTimestamp(), metric.getValue()));
                }
            }
            return points;
        }
        SeriesAggregator aggregator = series.getAggregator(aggregation);
        if (aggregator != null) {
            for (SeriesAggregator.DataPoint point : aggregator.getDataPoints()) {
                points.add(Arrays.asList(point.getTimestamp(), point.getPoint().getMean()));
            }
        }
        return points;
    }
}
