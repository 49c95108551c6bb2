/*
 * Declares a supplier of extra request-log fields, as a raw Map, for each transaction.
 */
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public interface ITransactionLogFieldProvider {

	public static final short FIELD_AMF_REQUESTS = 0;
	
	Map supplyRequestLogFields(BaseTransaction txn);
}
