package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * {@link Exception} for when a transaction takes too long to complete, or a
 * transaction is abandoned
 */
public class GateTimeoutException extends GateException {

    /**
     * Full constructor
     * 
     * @param causedByGate
     *            the original thrower
     * @param message
     *            the message
     * @param transaction
     *            the transaction that timed out
     * @param actualValue
     *            the actual value that caused the gate
     * @param thresholdValue
     *            the threshold that the actual was compared against by the gate
     * @param detectionMethod 
     *            the method that detected this gate
     */
    public GateTimeoutException(ITransactionGate causedByGate,
            String message, BaseTransaction transaction, String actualValue, String thresholdValue, String detectionMethod) {
        // Adds no state of its own; only the type tells a timeout apart from a rejection, so
        // callers can catch it separately from GateRejectionException.
        super(causedByGate, message, transaction, actualValue, thresholdValue, detectionMethod);
    }
}
