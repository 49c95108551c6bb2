/*
 * Declares the operations the service delegates to its CloudWatch client: pushing series, removing
 * tracked, failed or stale series, shutting down, taking configuration updates, and parsing or
 * validating dimension strings.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.SavedCloudWatchSeries;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Package-private, so only classes in this package can use it. CloudWatchService casts its
 * instance to CloudWatchClient to set saved series, which this interface does not declare.
 */
interface ICloudWatchClient {
  void pushToCloudWatch(Series<?> series);
  void pushToCloudWatch(List<Series<?>> seriesList);
  Map<String, Series<?>> getCloudWatchSeries();
  void removeSeries(String seriesId);
  void removeAllSeries();
  void removeFailedSeries(Map<String, SavedCloudWatchSeries> failedSeries);
  void removeFailedSeries(String failedSeriesId);
  void removeStaleSeries(String seriesId);
  void removeAllStale();
  void shutdown();
  boolean isShutdown();
  void updateConfiguration(ICloudWatchConfiguration configuration);
  Map<String, SavedCloudWatchSeries> getSavedSeries();
  Set<String> getStaleSeries();
  Map<String, String> getDimensions(String dimensions);
  ResponsePage validDimensions(String dimensions);
}
