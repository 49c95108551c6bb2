/*
 * Supplies live data for Metro series under the responder key "MetroLDR". getLiveData loads every
 * series from the Metro service and can narrow that list in place with the "series" option. While
 * narrowing, filter records which ids were requested with the custom prefix, so that getMetricId
 * can add the prefix back to ids and names in the output. For each remaining series, getLiveData
 * builds an aggregate plus either timestamp/value pairs since "from" or the latest single value.
 * It encodes the result as JSON and stores it under the series id.
 */
package com.valbevan.fusionreactor.gcs.client.impl.ir.livedata.metro;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.gcs.client.impl.ClientComponent;
import com.valbevan.fusionreactor.gcs.ldr.ILiveDataResponder;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.messages.CollectionMessage;
import com.valbevan.fusionreactor.gcs.signal.api.messages.CollectionMessage_Aggregate;
import com.valbevan.fusionreactor.gcs.signal.api.messages.CollectionMessage_Metric;
import com.valbevan.fusionreactor.gcs.signal.api.messages.INakErrorConstants;
import com.valbevan.fusionreactor.gcs.signal.api.messages.NakError;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.json.simple.JSONObject;
import org.osgi.service.log.LogService;

@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
@Service
@Property(name = "key", value = MetroLiveDataResponder.KEY)
public class MetroLiveDataResponder implements ILiveDataResponder {

  /** The responder key */
  public static final String KEY = "MetroLDR";
  /**
   * Requested ids that start with this prefix have it removed before they are matched against
   * series ids, and it is added back in the output.
   */
  public static final String CUSTOM_SERIES_PREFIX = "/custom";
  /** the responder name */
  private static final String NAME = "Metro Series Live Data Responder";
  /** the responder description */
  private static final String DESCRIPTION = "Provides the current values of Metro series.";
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private LogService log;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metro;

  /**
   * Returns the current values of the Metro series, keyed by series id.
   *
   * <p>The option "series" restricts the result to a comma separated list of series ids; ids with the
   * custom series prefix refer to custom series. The option "from" requests the discrete values
   * since the given timestamp instead of the latest value.</p>
   *
   * @param options The options as described above.
   *
   * @throws ImmediateCommandExcecutionException
   *          If the "from" option is not a long.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> getLiveData(Map<String, String> options)
          throws ImmediateCommandExcecutionException {
    ClientComponent.metrics.counter("IR Responder - Live Data Responder - " + getClass().getName()).inc();

    Map<String, Object> rmap = new LinkedHashMap<String, Object>();

    Set<String> customSeries = new HashSet<String>();
    // filter removes entries from this list through its iterator, so the returned list must
    // support removal.
    List<Series<?>> allSeries = metro.service().getAllSeries();
    // -1 means "latest value only"; an explicit from=-1 is handled the same as an omitted option.
    long from = -1;
    if (options != null) {
      if (options.containsKey("series")) {
        filter(allSeries, customSeries, options.get("series"));
      }

      if (options.containsKey("from")) {
        try {
          from = Long.parseLong(options.get("from"));
        } catch (NumberFormatException nfe) {
          throw new ImmediateCommandExcecutionException(new NakError(INakErrorConstants.LIVE_WRONG_TYPE,
                  "Wrong type. Expected a Long. Got: " + options.get("from")));
        }
      }
    }
    for (Series<?> series : allSeries) {
      // A series requested as "/custom/foo" has the id "/foo", and this turns it back into
      // "/custom/foo". The name gets the prefix only if the name string is also in the custom set.
      String seriesId = getMetricId(customSeries, series.getId());
      String seriesName = getMetricId(customSeries, series.getName());
      AggregatePackage ag = series.getCurrentAggregate();
      // The sum, min, max and sum of squares are narrowed to float for the message; the count is
      // passed unchanged.
      CollectionMessage_Aggregate cmAg = new CollectionMessage_Aggregate(
              (float)ag.getSum(),
              ag.getCount(),
              (float)ag.getMin(),
              (float)ag.getMax(),
              (float)ag.getSumOfSquares());

      CollectionMessage_Metric cmMetric;
      List<Map> valueTimePairs = new LinkedList<Map>();
      // NO_VALUE is sent when no numeric value is found.
      float val = CollectionMessage.NO_VALUE;
      if (from != -1L) {
        List<? extends Metric<?>> discValList = series.getDiscreteValues(from);
        if (null != discValList && discValList.size() > 0) {
          for (Metric<?> values : discValList) {
            LinkedHashMap<String, Number> valueTimePair = new LinkedHashMap<String, Number>();
            // Values that are not NumericMetric are skipped, so a non-numeric series sends an
            // empty pair list.
            if (values instanceof NumericMetric) {
              val = ((Number) values.getValue()).floatValue();
              long timestamp = values.getTimestamp();
              valueTimePair.put("t", timestamp);
              valueTimePair.put("v", val);
              valueTimePairs.add(valueTimePair);
            }
          }
        }
        cmMetric = new CollectionMessage_Metric(seriesId, cmAg, seriesName, series.getUnit(),
                series.getScaleMaximum().floatValue(),
                series.getScaleMinimum().floatValue(),
                valueTimePairs);

      } else {
        // Only the first element returned by getDiscreteValues(1) is used, and only if it is
        // numeric.
        List<? extends Metric<?>> discValList = series.getDiscreteValues(1);
        if (null != discValList && discValList.size() > 0) {
          LinkedHashMap<String, Number> valueTimePair = new LinkedHashMap<String, Number>();
          if (discValList.get(0) instanceof NumericMetric) {
            val = (((NumericMetric) discValList.get(0)).getValue()).floatValue();
          }
        }
        cmMetric = new CollectionMessage_Metric(seriesId, cmAg, seriesName, series.getUnit(),
                series.getScaleMaximum().floatValue(),
                series.getScaleMinimum().floatValue(),
                val);
      }
      JSONObject encodedObject = new JSONObject();
      cmMetric.toJson(encodedObject);
      // Entries are keyed by the id that carries the prefix and follow the order of the list. If
      // two series give the same id, the later one replaces the earlier.
      rmap.put(seriesId, encodedObject);
    }
    return rmap;
  }

  private static String getMetricId(Set<String> customSeries, String seriesId) {
    if (customSeries.contains(seriesId)) {
      return CUSTOM_SERIES_PREFIX + seriesId;
    } else {
      return seriesId;
    }
  }

  /**
   * Entries are not trimmed, so "a, b" asks for " b", which matches no series id. Requested ids
   * that have no series are ignored, and every series whose id was not requested is removed.
   */
  private void filter(List<Series<?>> allSeries, Set<String> customSeries, String seriesList) {
    String[] seriesArray = seriesList.split(",");
    Set<String> requiredSeries = new HashSet<String>();
    for (String series : seriesArray) {
      if (series.startsWith(CUSTOM_SERIES_PREFIX)) {
        String customSeriesId = series.substring(CUSTOM_SERIES_PREFIX.length());
        requiredSeries.add(customSeriesId);
        customSeries.add(customSeriesId);
      } else {
        requiredSeries.add(series);
      }
    }
    Iterator<Series<?>> iterator = allSeries.iterator();
    while (iterator.hasNext()) {
      Series<?> series = iterator.next();
      if (!requiredSeries.contains(series.getId())) {
        iterator.remove();
      }
    }
  }

  /**
   * Return the name of the live data responder.
   *
   * @return The name of the live data responder.
   */
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Return the description of this live data responder.
   *
   * @return The description of this live data responder.
   */
  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  /**
   * Binds the log service.
   *
   * @param log
   */
  protected void bindLog(LogService log) {
    this.log = log;
  }

  /**
   * Unbinds the log service.
   *
   * @param service
   */
  protected void unbindLog(LogService service) {
    if (log == service) {
      this.log = null;
    }
  }

  /**
   * Binds the Metro Service
   * @param metro
   */
  protected void bindMetro(IMetroService metro) {
    this.metro = metro;
  }

  /**
   * Unbinds the Metro Service
   * @param metro
   */
  protected void unbindMetro(IMetroService metro) {
    // The field is cleared only if it still holds this instance, so a newer binding is kept.
    if (this.metro == metro) {
      this.metro = null;
    }
  }
}
