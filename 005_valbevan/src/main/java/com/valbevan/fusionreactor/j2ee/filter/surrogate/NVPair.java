package com.valbevan.fusionreactor.j2ee.filter.surrogate;

/**
 * A name and its value: a captured request header, or a property of an include/exclude rule.
 */
public class NVPair {

	public final String name;
	public final Object value;

	public NVPair(final String name, final Object value) {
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
		return new StringBuffer().append(this.name).append("=").append(this.value).toString();
	}

	/**
	 * Equality compares only the name, so two pairs with the same name and different values are
	 * equal; hashCode follows the name to match.
	 */
	public boolean equals(final Object o) {
		if (o instanceof NVPair)
			return this.name.equals(((NVPair) o).name);
		else
			return false;
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

}
