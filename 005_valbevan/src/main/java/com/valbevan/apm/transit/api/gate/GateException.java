package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * Exception whereby an application cannot start a transaction, because a gate prevents the transaction from
 * starting.
 */
public class GateException extends TransitException {

    /**
     * Kept final and set once in the constructor, so the transaction a gate blocked cannot be
     * swapped after the exception is built.
     */
    private final BaseTransaction transaction;

    /**
     * Not a constructor argument; stays null until setPayload is called, so readers of getPayload
     * must allow for null.
     */
    private Map<String, Object> payload;

    /**
     * Held here rather than passed to the superclass, and returned by the getMessage override, so
     * the message seen is always this field.
     */
    private String message;

    private ITransactionGate gate;

    private String actualValue;

    private String thresholdValue;

    private String method;
    
    /**
     * The constructor
     * 
     * @param causedByGate
     *            the gate that caused this exception
     * @param message
     *            the message
     * @param transaction
     *            the transaction that was being captured from the gate
     * @param actualValue
     *            the actual value that caused the gate
     * @param thresholdValue
     *            the threshold that the actual was compared against by the gate
     * @param detectionMethod 
     *            the method that detected this gate
     */
    public GateException(ITransactionGate causedByGate, String message,
            BaseTransaction transaction, String actualValue, String thresholdValue, String detectionMethod) {
        // Every argument is stored as given with no null checks, so any of them may be null when
        // read back.
        gate = causedByGate;
        this.transaction = transaction;
        this.message = message;
        this.actualValue = actualValue;
        this.thresholdValue = thresholdValue;
        this.method = detectionMethod;
    }

    
    /**
     * Get the transaction that was being captured from the gate
     * 
     * @return the transaction that was being captured from the gate
     */
    public BaseTransaction getTransaction() {
        return transaction;
    }


    /**
     * Get the payload available from the gate that blocked the transaction
     * 
     * @return the gates payload that was captured from the gate
     */
    public Map<String, Object> getPayload() {
        return payload;
    }


    /**
     * Get the message from the exception
     * 
     * @return the message from the exception
     */
    @Override
    public String getMessage() {
        // Overrides Throwable's message with the field set in the constructor, so the superclass
        // message is never used.
        return message;
    }


    /**
     * Get the gate that was being triggered when this exception was fired
     * 
     * @return the original gate
     */
    public ITransactionGate getGate() {
        return gate;
    }

    /**
     * Set the payload
     * 
     * @param payload the payload to set
     */
    public void setPayload(Map<String, Object> payload) {
        // Stores the map reference itself, so later changes made by the caller show through
        // getPayload.
        this.payload = payload;
    }

    
    /**
     * Returns the actualValue
     * 
     * @return the actualValue
     */
    public String getActualValue() {
        return actualValue;
    }

    
    /**
     * Returns the thresholdValue
     * 
     * @return the thresholdValue
     */
    public String getThresholdValue() {
        return thresholdValue;
    }


    /**
     * Returns the method that detected this gate
     * 
     * @return the detection method
     */
    public String getDetectionMethod() {
        return method;
    }

}
