package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.fusionreactor.osgi.JsonObfuscator;

/**
 * Specialization of the TrackedTransaction class for MongoDB specific tracked transactions
 */
public class MongoTransaction extends TrackedTransaction {

	/**
	 * Instantiates a new transaction for tracking
	 * @throws GateException Thrown if gate fails to establish
	 */
	public MongoTransaction() throws GateException {

		// Every Mongo transaction is created as a tracked transaction with the flavor "MongoDB".
		super("MongoDB");

	}
	
	/**
	 * Allows the transaction's description to be applied to the transaction
	 * obfuscated.  Prevents sensitive information from showing up in Transit
	 * storage.
	 * @return The transformed transaction description
	 */
	public String getSecureDescription() {
		JsonObfuscator instance = JsonObfuscator.getInstance();
		if(null == instance) {
			return this.getDescription();
		}
		return instance.obfuscate(this.getDescription());
	}

}
