/*
 * Callback that is handed a BaseTransaction through hasClosed.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransactionClosedListener {
  void hasClosed( BaseTransaction txn );
}
