package com.valbevan.fusionreactor.plugin.cloudwatch.internal.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a series in FusionReactor that is saved for use with AWS CloudWatch.
 *
 */
public class SavedCloudWatchSeries {
    /**
     * Fields stay public and mutable; Jackson fills them only through the annotated constructor.
     */
    public String seriesId;
    public String awsDimensions;
    public String awsSeriesName;

    /**
     * Constructor used when the series is deserialized.
     *
     * @param seriesId
     * @param awsDimensions
     * @param awsSeriesName
     */
    public SavedCloudWatchSeries(@JsonProperty(value = "seriesId") final String seriesId, @JsonProperty(value = "awsDimensions") final String awsDimensions,
            @JsonProperty(value = "awsSeriesName") final String awsSeriesName) {
        // Values are kept as given; missing JSON properties arrive as null.
        this.seriesId = seriesId;
        this.awsDimensions = awsDimensions;
        this.awsSeriesName = awsSeriesName;

    }

}
