/*
 * Mutable pair of a metric name and its status, raised in place when a worse status turns up.
 */
package com.valbevan.fusionreactor.commands.ec;

public class MetricStatusHolder {

   String   metric;
   String   status;
   
   MetricStatusHolder(String metric, String status)
   {
      this.metric = metric;
      this.status = status;
   }
}
