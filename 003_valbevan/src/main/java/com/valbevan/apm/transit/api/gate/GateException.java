package com.valbevan.apm.transit.api.gate;

import com.valbevan.apm.transit.api.ex.TransitException;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

/**
 * <p>
 * Base class for exceptions that are thrown to halt a transaction during processing.</p>
 *
 */
@SuppressWarnings({"ThrowablePrintedToSystemOut", "ThrowableInstanceNeverThrown"})
public class GateException extends TransitException {

	private final BaseTransaction transaction;
	// Null until setPayload is called; nothing here fills it.
	private Map<String, Object> payload;
	private String message;
	private ITransactionGate gate;

	private String actualValue;
	private String thresholdValue;
	private String method;

	// The message is kept here and not passed to the superclass, so only getMessage reports it;
	// getCause stays null and the super message is unset.
	public GateException( ITransactionGate gate, String message, BaseTransaction transaction, String actualValue, String thresholdValue, String method ) {
		this.gate = gate;
		this.transaction = transaction;
		this.message = message;
		this.actualValue = actualValue;
		this.thresholdValue = thresholdValue;
		this.method = method;
	}

	public BaseTransaction getTransaction() {
		return transaction;
	}

	// Returns the map as stored, which may be null if no payload was attached.
	public Map<String, Object> getPayload() {
		return payload;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public ITransactionGate getGate() {
		return gate;
	}

	// Can be set after construction, so a handler may attach data before rethrowing.
	public void setPayload( Map<String, Object> payload ) {
		this.payload = payload;
	}

	/**
	 * The actual value
	 *
	 * @return the vale sampled
	 */
	public String getActualValue() {
		return actualValue;
	}

	/**
	 * The threshold used.
	 *
	 * @return threshold set by the gate
	 */
	public String getThresholdValue() {
		return thresholdValue;
	}

	/**
	 * Detection method
	 *
	 * @return method used to detect
	 */
	public String getDetectionMethod() {
		return method;
	}
}
