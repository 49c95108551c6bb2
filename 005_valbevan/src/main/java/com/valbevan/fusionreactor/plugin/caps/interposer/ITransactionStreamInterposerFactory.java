package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A factory for creating ITransactionStreamInterposer objects.
 * <p/>
 */
public interface ITransactionStreamInterposerFactory {

    /**
     * @param bt			the BaseTransaction
     * @param is		the input stream
     * @param headers		the headers
     *
     * @return an ITransactionStreamInterposer which will be used to intercept inbound messages to some degree
     * 		   typically for obtaining data regarding the transaction being processed.
     * 		   or null if no interest/interception should occur for the specified data.
     * 		   Note that a null response may result in performance impacts on the transaction
     * 		   for the duration of its life.
     *
     */
    public ITransactionStreamInterposer getInputInterposer(BaseTransaction bt, InputStream is, String headers);

    /**
     * @param bt			the BaseTransaction
     * @param os		the output stream
     * @param headers		the headers
     *
     * @return an ITransactionStreamInterposer which will be used to intercept outbound messages to some degree
     * 		   typically for obtaining data regarding the transaction being processed.
     * 		   or null if no interest/interception should occur for the specified data.
     * 		   Note that a null response may result in performance impacts on the transaction
     * 		   for the duration of its life.
     *
     */
    public ITransactionStreamInterposer getOutputInterposer(BaseTransaction bt, OutputStream os, String headers);

    /**
     * Get the decorator.
     *
     * @param bt the bt
     * @return the decorator
     */
    public List<ITransactionStreamInterposer> getDecorator(BaseTransaction bt);
}
