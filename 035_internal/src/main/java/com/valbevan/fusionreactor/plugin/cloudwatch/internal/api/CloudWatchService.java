/*
 * Exposes CloudWatch tracking as an OSGi service and forwards nearly every operation to a single
 * client built at activation. The service keeps its own map of series that could be tracked. That
 * map is rebuilt from the metrics service on demand and filtered to numeric series, while the
 * client owns the tracked, saved and stale collections. On activation the service reads previously
 * saved series from configuration and hands them to the client. Later, notifySavedSeries restores
 * a saved series' dimensions and name once that series exists again. Series maps and the stale set
 * handed back to callers are fresh copies.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConfiguration;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.SavedCloudWatchSeries;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.CloudWatchUtilities;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;
import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.JsonSerializer;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugins.cloudwatch.api.ICloudWatchService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service ({ICloudWatchServiceInternal.class, ICloudWatchService.class})
public class CloudWatchService implements ICloudWatchServiceInternal, ICloudWatchService {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IMetroService metroService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ICloudWatchConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ICloudWatchLogger logger;

  // Keyed by series id. It is created as a ConcurrentHashMap in activate, so it is null before
  // activation.
  protected Map<String, Series<?>> availableSeries;

  // Created once in activate from the bound references; every tracking call is delegated to it.
  protected ICloudWatchClient cloudWatchClient;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IConfiguration reactorConfig;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private INotificationService notificationService;

  // Built from reactorConfig at activation and shared with the client.
  protected CloudWatchUtilities cloudWatchUtilities;

  private JsonSerializer serializer;

  private Pattern dimensionsPattern;

  @Override
  public CloudWatchUtilities getUtilities() {
    return this.cloudWatchUtilities;
  }

  // Order matters here. The serializer and utilities must exist before the client is built from
  // them, and the client must exist before loadSavedSeries hands it the saved map.
  @Activate
  public void activate(ComponentContext context){
    availableSeries = new ConcurrentHashMap<String, Series<?>>();
    this.serializer = new JsonSerializer();
    this.cloudWatchUtilities = new CloudWatchUtilities(reactorConfig);
    cloudWatchClient = new CloudWatchClient(configuration, metroService, logger, serializer,
        notificationService, cloudWatchUtilities);
    // Matches key=value pairs made of word and punctuation characters. A lookahead requires either
    // a comma followed by another token, or the end of input, after each value.
    dimensionsPattern = Pattern
        .compile("([\\w-_\\.\\#\\:^\\=\\\\\\/]+)=([\\w-_\\.\\#\\:^\\=\\\\\\/]+)(?=(?:"
            + ",[\\w-_\\.\\#\\:^\\=\\\\\\/]+|$))");
    loadSavedSeries();
  }

  // Saved series are stored under "series" as JSON mapping series ids to SavedCloudWatchSeries.
  // The literal text "null" skips loading and leaves the client's saved map untouched. A parse
  // failure is logged, and the client then receives an empty map instead.
  protected void loadSavedSeries() {
    String savedSeries = configuration.getValue("series");
    if (!"null".equals(savedSeries)) {
      Map<String, SavedCloudWatchSeries> deserializedSeries = new LinkedHashMap<String, SavedCloudWatchSeries>();
      try {
        deserializedSeries = serializer.toObject(savedSeries,
            new TypeReference<Map<String, SavedCloudWatchSeries>>() {
            });
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Unable to deserialize series object", e);
      }
      ((CloudWatchClient) cloudWatchClient).setSavedSeries(deserializedSeries);
    }
  }

  @Deactivate
  public void deactivate(ComponentContext context) {
    cloudWatchClient.shutdown();
  }

  // Keeps only NumericSeries entries, the only kind offered for tracking. Keys are gathered first
  // and removed in a second pass, both while holding a lock on the map itself.
  protected void removeTransactionSeries() {
    List<String> keysToRemove = new ArrayList<String>();
    synchronized (availableSeries) {
      for (Map.Entry<String, Series<?>> seriesEntry : availableSeries.entrySet()) {
        if (!(seriesEntry.getValue() instanceof NumericSeries)) {
          keysToRemove.add(seriesEntry.getKey());
        }
      }
      for (String key : keysToRemove) {
        availableSeries.remove(key);
      }
    }
  }

  // Rebuilds the map from scratch on each call, so series that are gone from the metrics service
  // drop out and new ones appear.
  private void updateAvailableSeries() {
    List<Series<?>> metroSeries = metroService.service().getAllSeries();
    availableSeries.clear();
    for (Series<?> series : metroSeries) {
      availableSeries.put(series.getId(), series);
    }
    removeTransactionSeries();
  }

  @Override
  public Map<String, Series<?>> getAvailableSeries() {
    // Refreshes first, then returns a copy so callers cannot change the internal map.
    updateAvailableSeries();
    return new LinkedHashMap<String, Series<?>>(availableSeries);
  }

  @Override
  public Set<String> getStaleSeries() {
    return new HashSet<String>(cloudWatchClient.getStaleSeries());
  }

  @Override
  public Map<String, Series<?>> getCloudWatchSeries() {
    return new LinkedHashMap<String, Series<?>>(cloudWatchClient.getCloudWatchSeries());
  }

  @Override
  public Map<String, SavedCloudWatchSeries> getFailedSeries() {
    // A failed series is one that was saved but is not currently tracked. Example: saved {a, b}
    // with tracked {a} gives {b}.
    Map<String, SavedCloudWatchSeries> failedSeries = new LinkedHashMap<String, SavedCloudWatchSeries>();
    Map<String, SavedCloudWatchSeries> savedSeries = cloudWatchClient.getSavedSeries();
    for (Map.Entry<String, SavedCloudWatchSeries> seriesEntry : savedSeries.entrySet()) {
      if (!cloudWatchClient.getCloudWatchSeries().containsKey(seriesEntry.getKey())) {
        failedSeries.put(seriesEntry.getKey(), seriesEntry.getValue());
      }
    }
    return failedSeries;
  }

  // Passes the series straight to the client without checking that it is numeric or known; the
  // id-based overload below makes that check.
  public void pushToCloudWatch(Series<?> series) {
    cloudWatchClient.pushToCloudWatch(series);
  }

  @Override
  public void pushToCloudWatch(List<Series<?>> series) {
    cloudWatchClient.pushToCloudWatch(series);
  }

  @Override
  public void removeSeries(String seriesId) {
    cloudWatchClient.removeSeries(seriesId);
  }

  @Override
  public void removeAllSeries() {
    cloudWatchClient.removeAllSeries();
  }

  @Override
  public void removeStaleSeries(String seriesId) {
    cloudWatchClient.removeStaleSeries(seriesId);
  }

  @Override
  public void removeFailedSeries(Map<String, SavedCloudWatchSeries> failedSeries) {
    cloudWatchClient.removeFailedSeries(failedSeries);
  }

  @Override
  public void removeFailedSeries(String failedSeriesId) {
    cloudWatchClient.removeFailedSeries(failedSeriesId);
  }

  @Override
  public void removeAllStale() {
    cloudWatchClient.removeAllStale();
  }

  // Refreshes the map and looks the id up, so only a numeric series the metrics service currently
  // knows is pushed. Any other id is logged at SEVERE and ignored.
  public void pushToCloudWatch(String id) {
    updateAvailableSeries();
    if (!availableSeries.containsKey(id)) {
      logger.log(Level.SEVERE,
          String.format("Unable to start tracking series. Series %s doesn't exist", id));
      return;
    }
    cloudWatchClient.pushToCloudWatch(availableSeries.get(id));
  }

  @Override
  public void shutdown() {
    if (!cloudWatchClient.isShutdown()) {
      cloudWatchClient.shutdown();
    }
  }

  public boolean isSeriesTracked(String id) {
    Map<String, Series<?>> cloudWatchSeries = cloudWatchClient.getCloudWatchSeries();
    return cloudWatchSeries.containsKey(id);
  }

  @Override
  public void notifySavedSeries(String seriesId) {
    Series<?> series = metroService.service().getSeries(seriesId);
    // A saved series whose metric does not exist yet is left for a later call.
    if (series == null) {
      return;
    }
    if (!cloudWatchClient.getCloudWatchSeries().containsKey(seriesId)
        && cloudWatchClient.getSavedSeries().containsKey(seriesId)) {
      Map<String, SavedCloudWatchSeries> saved = cloudWatchClient.getSavedSeries();
      SavedCloudWatchSeries savedSeries = saved.get(seriesId);

      if (CloudWatchUtilities.validationDisabled()) {
        series.setAWSDimensions(savedSeries.awsDimensions);
      } else {
        if (validDimensions(savedSeries.awsDimensions).isSuccess()) {
          series.setAWSDimensions(savedSeries.awsDimensions);
        } else {
          logger.log(Level.INFO, String
                  .format("Validation is enabled and the dimensions for the saved series %s "
                      + "contained invalid characters or was in an incorrect format. The "
                      + "dimensions for this series have been reverted to default.",
                      savedSeries.seriesId));
          series.setAWSDimensions("instancename={instancename},hostname={hostname}");
          configuration.getValue("cloudwatch_aws_dimensions");
        }
      }
      series.setAWSSeriesName(saved.get(seriesId).awsSeriesName);
      cloudWatchClient.pushToCloudWatch(series);
    }
  }

  // Reads the stored default dimension string directly from configuration.
  public String getDefaultAWSDimensions() {
    return configuration.getValue("cloudwatch_aws_dimensions");
  }

  @Override
  public ResponsePage validDimensions(String dimensions) {
    return cloudWatchClient.validDimensions(dimensions);
  }

  @Override
  public Map<String, String> getMatchedDimensions(String dimensions) {
   return cloudWatchClient.getDimensions(dimensions);
  }

  @Override
  public void updateConfiguration() {
    cloudWatchClient.updateConfiguration(configuration);
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  // Each unbind clears its field only if the departing service is the one held, so a replacement
  // bound earlier is kept.
  protected void unbindMetroService(IMetroService service) {
    if (this.metroService == service) {
      this.metroService = null;
    }
  }

  protected void bindConfiguration(ICloudWatchConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(ICloudWatchConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindLogger(ICloudWatchLogger logger) {
    this.logger = logger;
  }

  protected void unbindLogger(ICloudWatchLogger logger) {
    if (this.logger == logger) {
      this.logger = null;
    }
  }

  protected void bindReactorConfig(IConfiguration reactorConfig) {
    this.reactorConfig = reactorConfig;
  }

  protected void unbindReactorConfig(IConfiguration configuration) {
    if (this.reactorConfig == configuration) {
      this.reactorConfig = null;
    }
  }

  protected void bindNotificationService(INotificationService notificationService) {
    this.notificationService = notificationService;
  }

  protected void unbindNotificationService(INotificationService service) {
    if (this.notificationService == service) {
      this.notificationService = null;
    }
  }
}
