package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

/**
 * Interface representing how a {@link ITelemetryShipper} sends data to a configured endpoint
 *
 */
public interface ITelemetryShipper {

  /**
   * Any state other than ENABLED means isEnabled returns false.
   */
  enum EnabledState {
    ENABLED,
    DISABLED_LICENSE,
    DISABLED_CONFIG,
    DISABLED_ERROR
  }

  enum DataType {
    METRICS, LOGS, TRACES
  }

  enum Compression {
    NONE, SNAPPY, GZIP;
    /**
     * Case-insensitive. Null, "none" and any unrecognised value all fall back to NONE rather than
     * throwing.
     */
    public static Compression fromString(String compression) {
      if (compression == null) {
        return NONE;
      }

      switch (compression.toLowerCase()) {
        case "snappy":
          return SNAPPY;
        case "gzip":
          return GZIP;
        case "none":
        default:
          return NONE;
      }
    }
  }

  /**
   * Only the format is named here; the transport protocol is reported as text by
   * getExporterProtocol.
   */
  enum ExporterFormat {
    OTLP,LOKI,PROMETHEUS;
  }

  /**
   * @return if shipping is currently enabled for the exporter
   */
  default boolean isEnabled() {
    return getEnabledState() == EnabledState.ENABLED;
  }

  /**
   * @return the enabled state
   */
  EnabledState getEnabledState();

  /**
   * @return the endpoint the exporter ships to
   */
  String getEndpoint();

  /**
   * @return the size of the data queue
   */
  int getRequestQueueSize();

  /**
   * @return whether this shipper is currently in retry mode
   */
  default boolean isInRetryMode() {
    return false;
  }

  /**
   * @return whether this shipper has retry related info
   */
  default boolean hasRetryModeInfo() {
    return false;
  }

  /**
   * @return collection rate of data entries in the buffer, -1 by default
   */
  default long getCollectRate() {
    return -1;
  }

  /**
   * @return ship rate (how often the shipper ships/requests to collector) of data entries in the buffer
   */
  long getShipRate();

  /**
   * @return the compression type the shipper has selected
   */
  String getCompression();

  /**
   * @return the configured maximum initial retry backoff (ms)
   */
  long getInitialBackoffMillis();

  /**
   * @return the configured maximum retry wait (ms)
   */
  long getMaxBackoffMillis();

  /**
   * @return the configured maximum retry backoff multiplier
   */
  double getBackoffMultiplier();

  /**
   * @return whether this shipper has a configured retry predicate
   */
  default boolean hasRetryPredicate() {
    // Unlike the other retry defaults, this one returns true.
    return true;
  }

  /**
   * @return the maximum number of retry attempts, -1 by default
   */
  default int getMaxRetryAttempts() {
    // -1 is the default and marks the attempt count as not set.
    return -1;
  }

  /**
   * @return the time (ms since the epoch) until which the receiver has asked the shipper to hold
   * off sending, -1 (the default) when there is no embargo
   */
  default long getEmbargo() {
    return -1;
  }

  /**
   * @return the configured push timeout
   */
  long getTimeoutMillis();

  /**
   * @return a holder class for information about the most recent push request completion
   */
  RequestResultHolder getRequestResultHolder();

  /**
   * @return what order/priority should the information about this shipper appear in the status page exporter output section
   */
  default int getStatusPagePriority() {
    // Sorts as METRICS=0, LOGS=1, TRACES=2, and a null type shares 0 with METRICS.
    DataType dataType = getDataType();
    return dataType != null ? dataType.ordinal(): 0;
  }

  String getExporterProtocol();

  ExporterFormat getExporterFormat();

  DataType getDataType();
}
