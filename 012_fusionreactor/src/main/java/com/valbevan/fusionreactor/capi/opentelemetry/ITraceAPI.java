/*
 * Declares accessors for a trace's identifiers, flags and sampling state.
 */
package com.valbevan.fusionreactor.capi.opentelemetry;

public interface ITraceAPI {
  String getTraceID();
  String getSpanID();
  String getTraceFlags();
  Boolean isSampled();
}
