/*
 * Declares the operations for sending metric series to AWS CloudWatch (as one series, a list, or
 * by name), for removing and checking named series, and for supplying, validating and parsing
 * custom dimension strings.
 */
package com.valbevan.fusionreactor.plugins.cloudwatch.api;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

import java.util.List;
import java.util.Map;

public interface ICloudWatchService {

  /**
   * HTML help text on the dimension format: up to eight comma-separated key=value pairs, with
   * {hostname} and {instancename} placeholders; as an interface field it is implicitly public,
   * static and final.
   */
  String AWS_DIMENSION_INFO = "Dimensions are used to group series together and you can enter up to " +
      "eight custom dimensions. The dimensions that you enter must be in a key=value pair and are delimited by a " +
      "comma (,) character.<br><br>" +
      "An example of a single custom dimension can be seen below.<br>" +
      "<style='font-color: red'>applicationName=FusionReactor</style><br><br>" +
      "An example of multiple custom dimensions can be seen below.<br>" +
      "applicationName=FusionReactor,instanceName=server1<br><br>" +
      "You can also make use of the placeholders that FusionReactor offer, and these values will be substituted " +
      "when you decide to send the series to AWS CloudWatch. The following placeholders can be used.<br><br>" +
      "{hostname} - The hostname of the machine<br>" +
      "{instancename} - The name of the FusionReactor instance.<br><br>" +
      "An example usage of these placeholders can be seen below.<br>" +
      "instanceName={instancename},hostName={hostname},applicationName=FusionReactor";

  public void pushToCloudWatch(Series<?> series);

  public void pushToCloudWatch(List<Series<?>> series);

  /**
   * Name-based overload of the two series-object pushes above.
   */
  public void pushToCloudWatch(String seriesName);

  public void removeSeries(String seriesName);

  public boolean isSeriesTracked(String seriesName);

  public String getDefaultAWSDimensions();

  public ResponsePage validDimensions(String dimensions);

  /**
   * Return type pairs String keys with String values, matching the key=value format described in
   * AWS_DIMENSION_INFO.
   */
  public Map<String, String> getMatchedDimensions(String dimensions);
}
