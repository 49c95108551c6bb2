/*
 * Decides for each transaction whether it should be stored, and names itself by an id.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IStorageStrategy {
  boolean shouldStore( BaseTransaction txn );

  String getId();
}
