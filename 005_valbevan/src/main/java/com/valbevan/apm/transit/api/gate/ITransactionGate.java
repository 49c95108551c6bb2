package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Transaction Gates are actions that occur on a new transaction. These gates can terminate the transaction, thus they
 * can prevent the transaction from ever beginning; the transaction will never run if the gates "reject" it.
 */
public interface ITransactionGate {

    /**
     * A general means to get the name of the gate
     * 
     * @return the name of this gate
     */
    String getName();
    
    /**
     * Tests the given transaction against this gate.
     * 
     * <p>
     * When an exception is thrown, the transaction will not continue.
     * 
     * <p>
     * Inside this method the implementing class should look at the {@link BaseTransaction} parameter, and then extract
     * information about that transaction to see if it highlights a threshold violation.
     * 
     * <p>
     * If no threshold is violated, the implementation simply allows the transaction to pass. Thus, allowing the
     * transaction to proceed to the actual transaction.
     * 
     * @param transaction
     *            The transaction that the tester will be acting on.
     * @throws GateRejectionException
     *             this exception represents a condition where the gate wishes
     *             to prevent this transaction from ever occurring.
     * @throws GateTimeoutException
     *             this exception represents a condition where the gate wishes
     *             to indicate a longer than normal filter time.
     */
    void test(BaseTransaction transaction) throws GateRejectionException, GateTimeoutException;

    /**
     * flags whether the gate wishes to prevent further gates from executing
     * 
     * @return {@code true} to indicate that further gates should be skipped
     */
    boolean skipFurtherGates();
    
}
