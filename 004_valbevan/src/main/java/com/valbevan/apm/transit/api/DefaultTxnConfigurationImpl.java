/*
 * Every flag returns false, so tracking is neither forced for all transactions nor disabled, and
 * the deciding code falls through to whether the transaction is a master.
 */
package com.valbevan.apm.transit.api;

public class DefaultTxnConfigurationImpl implements ITxnConfiguration {
	
	@Override
	public boolean isCPUByteTrackingAll() {
		return false;
	}

	@Override
	public boolean isCPUByteDisabled() {
		return false;
	}

	@Override
	public boolean isCPUTimeTrackingAll() {
		return false;
	}

	@Override
	public boolean isCPUTimeDisabled() {
		return false;
	}

	@Override
	public boolean isMemoryTrackingAll() {
		return false;
	}

	@Override
	public boolean isMemoryDisabled() {
		return false;
	}

}
