/*
 * Read-only load figures: minimum, maximum and average duration, plus two transaction counts.
 */
package com.valbevan.apm.transit.api;

public interface ISystemLoad {

  long getDurationMinimum();

  long getDurationMaximum();

  double getDurationAverage();

  int getNumberTransactions();

  int getNumberActiveMasterTransactions();
}
