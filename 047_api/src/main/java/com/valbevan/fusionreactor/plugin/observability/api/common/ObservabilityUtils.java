/*
 * Merges labels from the fr.observability.labels system property with a per-signal label string
 * into one ordered key/value map, split first by the list separator and then by the key/value
 * separator; parse results or errors go to the optional log service.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.log.LogService;

public class ObservabilityUtils {

  public enum ObservabilityType {
    LOG, TRACE, METRIC,
  }

  public static Map<String,String> parseCustomerLabels(String labelsString, int maxCustomerLabelsAllowed,
                                                        String listSeparator, String keyValueSeparator,
                                                        ObservabilityType type, LogService logService) {

    if (labelsString == null) {
      labelsString = "";
    }


    String generalLabels = System.getProperty("fr.observability.labels", "");


    // Adds a separator only when both parts need one; with empty specific labels this leaves a
    // trailing empty entry, which the empty-key check drops.
    if ( !generalLabels.isEmpty()
      && !generalLabels.endsWith(listSeparator)
      && !labelsString.startsWith(listSeparator)
    ){
      generalLabels = generalLabels + listSeparator;
    }

    String fullLabelsString = generalLabels + labelsString;

    // short-circuit if there are no labels
    if (fullLabelsString.isEmpty()) {
      return null;
    }
    Map<String,String> customerLabels = new LinkedHashMap<>(maxCustomerLabelsAllowed);

    try {
      // support a label query containing more labels than we will process
      String[] splitLabels = fullLabelsString.split(listSeparator, maxCustomerLabelsAllowed + 1);

      // String.split takes a regex, and the limit keeps the unparsed rest in one extra element the
      // loop never reaches. Example: max 2 and "env=prod,app=web,team" give env=prod and app=web,
      // and team is dropped.
      for(int i=0; i < splitLabels.length && i < maxCustomerLabelsAllowed; i++) {
        String keyValueString = splitLabels[i];
        String[] keyValueSplit = keyValueString.split(keyValueSeparator);

        String labelKey = keyValueSplit[0];
        String labelValue = keyValueSplit.length > 1 ? keyValueSplit[1] : "" ;

        // Specific labels come after general ones, so a repeated key takes the later value but
        // keeps its first position in the map.
        if (!labelKey.isEmpty()){
          customerLabels.put(labelKey, labelValue);
        }
      }

      if (logService != null) {
        logService.log(
          LogService.LOG_INFO,
          String.format(
            "Parsed %d %s labels. Parsed: %s GeneralInputLabels: %s SpecificInputLabels: %s",
            customerLabels.size(),
            type.name().toLowerCase(),
            customerLabels,
            generalLabels,
            labelsString
          )
        );
      }

    } catch (Throwable t) {
      if (logService != null) {
        logService.log(
          LogService.LOG_ERROR,
          String.format("There was an error parsing labels - GeneralInputLabels: %s SpecificInputLabels: %s", generalLabels, labelsString),
          t
        );
      }
    }

    // A failure part-way through the loop still returns the labels parsed before it.
    return customerLabels;
  }

}
