package com.valbevan.apm.transit.factory;

import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;

public class ThreadMemorySnapshotFactory {

	/**
	 * Uses the CPU byte flags, not the memory flags; only tracked cases bind the snapshot to the
	 * thread.
	 */
	public static ThreadMemorySnapshot createThreadMemorySnapshot(BaseTransaction masterTrans, Thread t) {
		ITxnConfiguration configuration = masterTrans.getTransitConfiguration();
		//0. Case 0: Track this transaction regardless 
		if (configuration.isCPUByteTrackingAll()) {
			// Track-all takes precedence over the disabled flag, as the configuration interface
			// documents.
			return new ThreadMemorySnapshot(t);
		}
		//1. Case 1: Tracking is effectively disabled
		if (configuration.isCPUByteDisabled()) {
			// The no-argument snapshot is the untracked form, returned for both the disabled and
			// the non-master case.
			return new ThreadMemorySnapshot();
		}
		//2. Case 2: The Master Transaction is tracked (so its children)
		if (masterTrans.isMasterTransaction()) {
			return new ThreadMemorySnapshot(t);
		}
		//3. Otherwise, not tracked
		return new ThreadMemorySnapshot();
	}
	
}
