package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.txn.BaseTransaction;

/**
 * Decides CPU time tracking from the configuration on the transaction that is passed in.
 */
public class CpuTimeManager {
	
	/**
	 * Indicates whether the CPU Time can be measured or not
	 * @param masterTrans The current top-level executing transaction.
	 * @return True if CPUTime can be tracked for the current transaction 
	 */
	public static boolean canTrackTime(BaseTransaction masterTrans) {
		// Order matters: track-all overrides disabled, and disabled overrides the master check.
		ITxnConfiguration configuration = masterTrans.getTransitConfiguration();

		//0. Case 0: Track this transaction regardless 
		if (configuration.isCPUTimeTrackingAll()) {
			return true;
		}
		
		//1. Case 1: Tracking is effectively disabled
		if (configuration.isCPUTimeDisabled()) {
			return false;
		}
		
		//2. Case 2: The Master Transaction is tracked (so its children)		
		if (masterTrans.isMasterTransaction()) {
			// A non-master transaction is tracked only when track-all is on.
			return true;
		}  
		
		//3. Otherwise, not tracked  
		return false;
	}
}
