package com.valbevan.imported.org.safehaus.uuid;

/**
 * Makes UUIDs.
 */
public final class UUIDGenerator {

	private static final UUIDGenerator instance = new UUIDGenerator();

	private UUIDGenerator() {
	}

	public static UUIDGenerator getInstance() {
		return instance;
	}

	/**
	 * @return a new UUID of version 4, made from a cryptographically strong random number
	 */
	public UUID generateRandomBasedUUID() {
		return new UUID(java.util.UUID.randomUUID());
	}
}
