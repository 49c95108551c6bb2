package com.valbevan.apm.transit.api.guard;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * <p>
 * Allows a preabort stage.</p>
 *
 */
public interface ITransactionPreAbortStage {

	/**
	 * Allow an abort cancellation of the transaction to take place.
	 *
	 * @param candidate transaction that is being aborted
	 * @return <code>true</code> if the system is to proceed to abort
	 */
	boolean preAbort( BaseTransaction candidate );
}
