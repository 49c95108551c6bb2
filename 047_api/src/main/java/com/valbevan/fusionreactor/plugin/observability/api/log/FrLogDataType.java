/*
 * Categories for a log entry, each caching its lowercase name, e.g. CRASH_PROTECTION gives
 * "crash_protection".
 */
package com.valbevan.fusionreactor.plugin.observability.api.log;

public enum FrLogDataType {
    DEFAULT,
    CRASH_PROTECTION,
    METRIC, TRANSACTION,
    SUPPORT, UNDEFINED;

    private final String lowerCaseName;

    FrLogDataType() {
        this.lowerCaseName = name().toLowerCase();
    }

    public String getLowerCaseName() {
      return lowerCaseName;
    }
}
