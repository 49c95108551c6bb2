/*
 * Boolean check for each BaseTransaction, passed to ITransit.query and IVisitor.setCustomizer.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IVisitorCustomizer {
  boolean allow( BaseTransaction txn );
}
