/*
 * Checked GateException subtype for the slow-processing case of ITransactionGate.test; all six
 * constructor arguments go unchanged to GateException, which holds and returns them.
 */
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

@SuppressWarnings("CheckedExceptionClass")
public class GateTimeoutException extends GateException {

	public GateTimeoutException( ITransactionGate causedByGate, String message, BaseTransaction transaction, String actualValue, String thresholdValue, String detectionMethod ) {
		super( causedByGate, message, transaction, actualValue, thresholdValue, detectionMethod );
	}
}
