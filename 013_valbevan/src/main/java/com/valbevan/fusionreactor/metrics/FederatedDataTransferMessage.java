/*
 * Abstract contract for reporting a license string, activation state and expiry time.
 */
package com.valbevan.fusionreactor.metrics;

public abstract class FederatedDataTransferMessage {
	public abstract String getLicense();
	public abstract boolean isActivated();
	public abstract long getActivationExpiryTime();
	
}
