/*
 * Declares one short constant and a method mapping a BaseTransaction to untyped request log
 * fields.
 */
package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public interface ITransactionLogFieldProvider {

    public final static short FIELD_AMF_REQUESTS = 0;

    public Map supplyRequestLogFields(BaseTransaction baseTransaction);
}
