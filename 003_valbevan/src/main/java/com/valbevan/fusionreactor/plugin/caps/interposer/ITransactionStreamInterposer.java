/*
 * Declares a per-transaction hook on an input or output stream: starting receives the stream and
 * its encoding, getWrappedIO returns the wrapped streams, and finishing and dispose take the same
 * transaction.
 */
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;

public interface ITransactionStreamInterposer {

	void starting(BaseTransaction txn, InputStream inputStream, String encoding);
	void starting(BaseTransaction txn, OutputStream outputStream, String encoding);
	IWrappedIO getWrappedIO(BaseTransaction txn);
	void finishing(BaseTransaction txn);
	void dispose(BaseTransaction txn);
	
	public interface IWrappedIO {

		InputStream getWrappedInputStream();
		OutputStream getWrappedOutputStream();
	}
}
