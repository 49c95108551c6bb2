package com.valbevan.apm.transit.api.guard;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * A pre-abort stage called when transit is attempting to abort a transaction. This allows implementations to be added
 * to ensure that the transaction is eligible to be aborted.
 */
public interface ITransactionPreAbortStage {
    
    /**
     * This method is called before transit attempts to abort a transaction. This method and resulting return value
     * determine if the transaction should be aborted.
     * 
     * <p>
     * An example of this would be to iterate over all the threads to ensure that the transaction thread has not
     * completed the transaction.
     * 
     * @param transaction
     *            the transaction that is being attempted to be aborted
     * @return the decision on if the transaction should be aborted
     */
    boolean preAbort(BaseTransaction transaction);
}
