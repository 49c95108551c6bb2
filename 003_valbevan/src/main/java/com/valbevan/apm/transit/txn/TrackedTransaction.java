package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;

/**
 * Specialization of the BaseTransaction class for additional custom tracked transactions
 * 
 * <p>Use this class to create a tracked transactions.</p>
 */
public class TrackedTransaction extends BaseTransaction {

	/**
	 * Instantiates a new transaction for tracking
	 * @throws GateException Thrown if gate fails to establish
	 */
	public TrackedTransaction() throws GateException {

		// All constructors fix the transaction type to TRACKED; only the flavor, transit and start
		// options vary.
		super(BaseTransaction.ETxnType.TRACKED);

	}
	
	/**
	 * Instantiates a new transaction for tracking and attaches the transaction to a specific transit instance
	 * 
	 * @param transit The parent transit
	 * @throws GateException Thrown if gate fails to establish
	 */
	public TrackedTransaction(ITransit transit) throws GateException {
		
		// Attaches the transaction to the given transit instead of the default one.
		super(transit, BaseTransaction.ETxnType.TRACKED);
		
	}
	
	/**
	 * Instantiates a new transaction for tracking with a given flavor
	 * 
	 * @param flavor
	 *            The flavor for the tracked transaction
	 * @param autostart
	 *            Passed on to {@link BaseTransaction}
	 * @param dummy
	 *            Passed on to {@link BaseTransaction}
	 */
	public TrackedTransaction(String flavor, boolean autostart, boolean dummy) {
		
		// This is the only constructor that does not declare GateException.
		super(flavor, autostart, dummy, BaseTransaction.ETxnType.TRACKED);
		
	}
	
	/**
	 * Instantiates a new transaction for tracking with a given flavor
	 * @param flavor
	 *            The flavor of the tracked transaction
	 * @param autostart
	 *            Passed on to {@link BaseTransaction}
	 * @throws GateException
	 *             Thrown if gate fails to establish
	 */
	public TrackedTransaction(String flavor, boolean autostart) throws GateException {
		
		super(flavor, autostart, BaseTransaction.ETxnType.TRACKED);
		
	}
	
	/**
	 * Instantiates a new transaction for tracking with a given flavor
	 * @param flavor
	 *            The flavor for the tracked transaction
	 * @throws GateException
	 *             Thrown if gate fails to establish
	 */
	public TrackedTransaction(String flavor) throws GateException {
		
		super(flavor, BaseTransaction.ETxnType.TRACKED);
		
	}

}
