/*
 * Declares one callback for recording a named, timestamped event with attributes against a
 * transaction.
 */
package com.valbevan.fusionreactor.capi.opentelemetry;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public interface ISpanEventTracker {
  void trackEvent(BaseTransaction transaction, String eventName, Map<String, Object> attributes, long timestamp);
}
