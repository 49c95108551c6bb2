/*
 * Jackson-bound model of an SDK configuration reply: an id plus an optional Config per signal
 * (logs, metrics, traces), each naming destination, format, protocol, endpoint, headers and
 * compression. Lowercase JSON strings map to the nested enums through their @JsonProperty names,
 * and value equality covers every field, so two replies can be compared to detect a change.
 */
package com.valbevan.fusionreactor.plugin.observability.api.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Unknown JSON fields are skipped, so replies carrying extra fields still bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SdkConfigResponse {
  @JsonProperty("id")
  public String id;
  @JsonProperty("logs")
  public Config logs;
  @JsonProperty("metrics")
  public Config metrics;
  @JsonProperty("traces")
  public Config traces;

  // Default constructor required by Jackson
  public SdkConfigResponse() {
  }

  /**
   * Arguments are stored as given; null parts are tolerated by equals, hashCode and toString,
   * which use null-safe calls or string concatenation.
   */
  public SdkConfigResponse(String id, Config logs, Config metrics, Config traces) {
    this.id = id;
    this.logs = logs;
    this.metrics = metrics;
    this.traces = traces;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Config {
    @JsonProperty("destination_type")
    public DestinationType destinationType;
    @JsonProperty("data_format")
    public DataFormat dataFormat;
    @JsonProperty("data_protocol")
    public DataProtocol dataProtocol;
    @JsonProperty("endpoint")
    public String endpoint;
    /**
     * Kept as one raw string; its inner format is not parsed here.
     */
    @JsonProperty("headers")
    public String headers;
    @JsonProperty("compression")
    public Compression compression;

    // Default constructor required by Jackson
    public Config() {
    }

    public Config(DestinationType destinationType, DataFormat dataFormat, DataProtocol dataProtocol, String endpoint,
                  String headers, Compression compression) {
      this.destinationType = destinationType;
      this.dataFormat = dataFormat;
      this.dataProtocol = dataProtocol;
      this.endpoint = endpoint;
      this.headers = headers;
      this.compression = compression;
    }

    @Override
    public String toString() {
      StringJoiner sj = new StringJoiner(", ", "Config{", "}");
      sj.add("destination_type=" + destinationType);
      sj.add("data_format=" + dataFormat);
      sj.add("data_protocol=" + dataProtocol);
      sj.add("endpoint=" + endpoint);
      // headers are intentionally left out
      sj.add("compression=" + compression);
      return sj.toString();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Config config = (Config) o;
      // Headers take part in equality even though toString hides them, so two configs that print
      // the same can still be unequal.
      return destinationType == config.destinationType
        && dataFormat == config.dataFormat
        && dataProtocol == config.dataProtocol
        && Objects.equals(endpoint, config.endpoint)
        && Objects.equals(headers, config.headers)
        && compression == config.compression;
    }

    @Override
    public int hashCode() {
      // Hashes the same six fields that equals compares, keeping the two consistent for hash-based
      // collections.
      return Objects.hash(destinationType, dataFormat, dataProtocol, endpoint, headers, compression);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SdkConfigResponse response = (SdkConfigResponse) o;
    // Delegates to Config.equals for each signal, so a change in any nested field, headers
    // included, makes two replies unequal.
    return Objects.equals(id, response.id)
      && Objects.equals(logs, response.logs)
      && Objects.equals(metrics, response.metrics)
      && Objects.equals(traces, response.traces);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, logs, metrics, traces);
  }

  @Override
  public String toString() {
    StringJoiner sj = new StringJoiner(", ", "SdkConfigResponse{", "}");
    sj.add("id=" + id);
    sj.add("logs=" + logs);
    sj.add("metrics=" + metrics);
    sj.add("traces=" + traces);
    return sj.toString();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public enum DestinationType {
    @JsonProperty("fr")
    FR,
    @JsonProperty("custom")
    CUSTOM,

    @JsonProperty("none")
    NONE;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public enum DataFormat {
    @JsonProperty("otlp")
    OTLP,
    @JsonProperty("loki")
    LOKI;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public enum DataProtocol {
    @JsonProperty("grpc")
    GRPC,
    @JsonProperty("http")
    HTTP;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public enum Compression {
    @JsonProperty("none")
    NONE,
    @JsonProperty("gzip")
    GZIP,
    @JsonProperty("snappy")
    SNAPPY;
  }
}
