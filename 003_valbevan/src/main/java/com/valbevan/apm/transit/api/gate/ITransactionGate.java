package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * <p>
 * This interface is used to halt transactions on certain predefined conditions.</p>
 *
 * @see com.valbevan.apm.transit.api.gate.GateException
 */
public interface ITransactionGate {

	/**
	 * Get the name of this gate.
	 *
	 * @return name
	 */
	String getName();

	/**
	 * Test this transaction as it progresses based on constraints defined by the selected instance
	 * of this interface.
	 *
	 * @param candidate transaction to test
	 * @throws GateRejectionException if the candidate tests positive for trouble
	 * @throws GateTimeoutException   if the processing of the transaction or a dependent activity
	 * is slow
	 */
	void test( BaseTransaction candidate ) throws GateRejectionException, GateTimeoutException;

	/**
	 * This flags the rest of the gate chain as an answer has been given.
	 *
	 * @return <code>true</code> if the chain is to be broken
	 */
	boolean skipFurtherGates();
}
