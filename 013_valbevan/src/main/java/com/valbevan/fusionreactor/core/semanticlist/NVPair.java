package com.valbevan.fusionreactor.core.semanticlist;

/**
 * A named property of an {@link IncludeExcludeRule}, for example the "scope" of a crash protection
 * exception.
 */
public class NVPair {

	private final String name;
	private final Object value;

	public NVPair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
