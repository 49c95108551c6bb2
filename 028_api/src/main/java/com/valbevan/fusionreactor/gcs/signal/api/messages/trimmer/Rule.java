/*
 * Holds one trimming rule: the map key it targets, whether an over-long string is truncated or
 * removed, and the maximum length.
 */
package com.valbevan.fusionreactor.gcs.signal.api.messages.trimmer;

public class Rule {
	private String key;
	private EOperation operation;
	private int maxLength;

	public enum EOperation {
		TRUNC,
		OMIT
	}

	public Rule(String key, String operation, int maxLength)
	{
		this.key = key;
		// Upper-casing lets "trunc" or "Omit" match; other text makes valueOf throw
		// IllegalArgumentException.
		this.operation = EOperation.valueOf(operation.toUpperCase());
		this.maxLength = maxLength;
	}

	public String toString()
	{
		return "Rule{" +
				"key='" + key + '\'' +
				", operation=" + operation +
				", maxLength=" + maxLength + "}";
	}

	public String getKey()
	{
		return key;
	}

	public EOperation getOperation()
	{
		return operation;
	}

	public int getMaxLength()
	{
		return maxLength;
	}
}
