/*
 * Exposes one table name through getTableName.
 */
package com.valbevan.apm.transit.api;

public interface IDatabaseTransaction {
  String getTableName();
}
