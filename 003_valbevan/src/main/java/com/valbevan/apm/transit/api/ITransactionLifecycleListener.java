package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Called before a status change, with the new status first and the old status second.
 */
public interface ITransactionLifecycleListener {
  boolean lifecycleStateWillChange( BaseTransaction txn, ETransactionStatus status, ETransactionStatus statusOld );
}
