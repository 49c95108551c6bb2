/*
 * Constants naming the topic of an SDK config change event and the key of its configuration
 * property.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common.config;

public interface SdkConfigChangeEvent {
  String EVENT_TOPIC = "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkConfigEvent";
  String CONFIG_PROPERTY_KEY = "observability.api.config.SdkConfigResponse";
}
