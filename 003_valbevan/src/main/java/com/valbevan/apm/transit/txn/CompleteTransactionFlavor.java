package com.valbevan.apm.transit.txn;

/**
 * Utility class that composes the complete name of a transaction from the set of configured
 * "flavor" and "subflavor" values so that it can be identified uniquely.
 */
public class CompleteTransactionFlavor {
	/**
	 * The configured flavor for the transaction
	 */
	private String flavor;
	
	/**
	 * The configured sub-flavor for the transaction
	 */
	private String subFlavor;
	
	/**
	 * Creates a new TransactionFlavor instance using the provided flavor and subFlavor values
	 * @param flavor The transaction's flavor, cannot be {@code null}
	 * @param subFlavor The transaction's sub-flavor, can be {@code null}
	 */
	public CompleteTransactionFlavor(String flavor, String subFlavor) {
		this.flavor = flavor;
		this.subFlavor = subFlavor;
	}
	
	/**
	 * Returns the configured flavor for the transaction
	 * @return The configured flavor
	 */
	public String getFlavor() {
		return this.flavor;
	}
	
	/**
	 * Returns the configured sub-flavor for the transaction
	 * @return The configured sub-flavor
	 */
	public String getSubFlavor() {
		return this.subFlavor;
	}
	
	/**
	 * Changing the sub-flavor changes the value returned by getName and toString afterwards, since
	 * the name is composed on each call.
	 */
	public void setSubFlavor(String subFlavor)
	{
		this.subFlavor = subFlavor;
	}
	
	/**
	 * Returns the complete name of the transaction which is a combination of the provided
	 * flavor and sub-flavor values
	 * @return The complete name of the transaction
	 */
	public String getName() {
		return this.toString();
	}
	
	/**
	 * Returns a String representation of the transaction which is a combination of the provided
	 * flavor and sub-flavor values
	 * @return The complete name of the transaction
	 */	
	public String toString() {
		// With no sub-flavor the name is the flavor alone, e.g. "MongoDB"; otherwise they are
		// joined with a slash, e.g. "MongoDB/find".
		if (subFlavor == null)
			return this.flavor;
		return this.flavor + "/" + this.subFlavor;
	}
}
