/*
 * Reports, as three flags, whether metrics, logs and traces are each turned on.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common;

public interface ISignalStateProvider {
  boolean metricsEnabled();

  boolean logsEnabled();

  boolean tracesEnabled();
}
