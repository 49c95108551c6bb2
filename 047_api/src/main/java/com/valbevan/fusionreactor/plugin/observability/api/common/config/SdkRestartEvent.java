/*
 * Holds only the topic string used to signal an SDK restart.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common.config;

public interface SdkRestartEvent {
  String EVENT_TOPIC = "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent";
}
