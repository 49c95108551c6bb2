package com.valbevan.apm.transit.service;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TransactionName;

/*
 * This interface allows for customization over the naming of a transaction.
 */
public interface ITransactionNamingService {

    /*
     * Set a transaction name for the given transaction in Transit
     */
    void setTransactionName(BaseTransaction txn, TransactionName name) throws IllegalArgumentException;

    /*
     * Set a transaction name for the given transaction in Transit
     */
    void setTransactionName(BaseTransaction txn, String mask, TransactionName.Source source) throws IllegalArgumentException;

    /*
     * Set a transaction name for the current transaction in Transit
     */
    void setTransactionName(String mask, TransactionName.Source source) throws IllegalStateException;

    /*
     * Get the default transaction name to be used if none set.
     */
    TransactionName getDefaultTransactionName(BaseTransaction txn);

    /*
     * Return <code>true</code> to enable automatic transaction naming.
     */
    boolean isAutoNamingEnabled();

}
