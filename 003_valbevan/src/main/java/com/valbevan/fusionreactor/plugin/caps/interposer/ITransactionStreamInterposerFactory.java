/*
 * Declares a factory that creates stream interposers for a transaction's input or output stream
 * and encoding, plus getDecorator, which returns a list of interposers for a transaction.
 */
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ITransactionStreamInterposerFactory {

	ITransactionStreamInterposer getInputInterposer(BaseTransaction txn, InputStream inputStream, String encoding);
	ITransactionStreamInterposer getOutputInterposer(BaseTransaction txn, OutputStream outputStream, String encoding);
	List<ITransactionStreamInterposer> getDecorator(BaseTransaction txn);
}
