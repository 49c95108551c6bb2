package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Called before a status change, with the old status first and the new status second (as
 * BaseTransaction._setStatus calls it); returning true asks to be dropped from the transaction's own listeners.
 */
public interface ITransactionLifecycleListener {
  boolean lifecycleStateWillChange( BaseTransaction txn, ETransactionStatus oldStatus, ETransactionStatus newStatus );
}
