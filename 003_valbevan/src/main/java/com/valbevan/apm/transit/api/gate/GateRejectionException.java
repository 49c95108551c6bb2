/*
 * Checked GateException subtype for the rejection case of ITransactionGate.test; the constructor
 * passes gate, message, transaction, sampled value, threshold and detection method unchanged to
 * GateException.
 */
package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

@SuppressWarnings("CheckedExceptionClass")
public class GateRejectionException extends GateException {

	public GateRejectionException( ITransactionGate causedByGate, String message, BaseTransaction transaction, String actualValue, String thresholdValue, String detectionMethod ) {
		super( causedByGate, message, transaction, actualValue, thresholdValue, detectionMethod );
	}
}
