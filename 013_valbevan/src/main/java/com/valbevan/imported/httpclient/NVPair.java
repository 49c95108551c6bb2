package com.valbevan.imported.httpclient;

/**
 * A name and its value, for example the user name and password an {@link AuthorizationPrompter}
 * returns.
 */
public final class NVPair {

	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return getClass().getName() + "[name=" + name + ",value=" + value + "]";
	}
}
