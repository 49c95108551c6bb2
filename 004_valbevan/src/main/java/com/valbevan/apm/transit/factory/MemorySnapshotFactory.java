package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;

public class MemorySnapshotFactory {
	
	/**
	 * Disabled and untracked cases still return a snapshot, built with false, so callers never get
	 * null.
	 */
	public static MemorySnapshot createMemorySnapshot(BaseTransaction masterTrans) {
		ITxnConfiguration configuration = masterTrans.getTransitConfiguration();
		
		//0. Case 0: Track this transaction regardless 
		if (configuration.isMemoryTrackingAll()) {
			// Track-all is tested first, so it wins even when memory tracking is also disabled.
			return new MemorySnapshot();
		}
		//1. Case 1: Tracking is effectively disabled
		if (configuration.isMemoryDisabled()) {
			return new MemorySnapshot(false);
		}
		//2. Case 2: The Master Transaction is tracked (so its children)
		if (masterTrans.isMasterTransaction()) {
			return new MemorySnapshot();
		}
		//3. Otherwise, not tracked
		return new MemorySnapshot(false);
	}
}
