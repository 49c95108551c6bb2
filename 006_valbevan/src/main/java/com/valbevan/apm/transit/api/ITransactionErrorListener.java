package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Listen to when a Transaction throws an throwable.
 *
 * <p>
 * Create a osgi whiteboard service that implements this interface to be notified of an exception occurring in a
 * transaction.
 * </p>
 *
 * @see ITransactionLifecycleListener
 */
public interface ITransactionErrorListener
{
    /**
     * Provides a hook for triggering other actions when an uncaught throwable is detected
     *
     * @param transaction
     * @param arg
     * @param errorObject
     */
    public void setTrappedThrowable(BaseTransaction transaction, Throwable arg, Object errorObject);
}
