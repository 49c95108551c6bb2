package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * {@link Exception} for when a transaction has been considered for monitoring
 * and rejected.
 */
public class GateRejectionException extends GateException {

    /**
     * Full constructor
     * 
     * @param causedByGate
     *            the original thrower
     * @param message
     *            the message
     * @param transaction
     *            the transaction that was rejected
     * @param actualValue
     *            the actual value that caused the gate
     * @param thresholdValue
     *            the threshold that the actual was compared against by the gate
     * @param detectionMethod 
     *            the method that detected this gate
     */
    public GateRejectionException(ITransactionGate causedByGate,
            String message, BaseTransaction transaction, String actualValue, String thresholdValue, String detectionMethod) {
        // Adds no state of its own; only the type tells a rejection apart from a timeout, so
        // callers catch this class to handle the reject case.
        super(causedByGate, message, transaction, actualValue, thresholdValue, detectionMethod);
    }
}
