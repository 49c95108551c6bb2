/*
 * Holds a name with any value; equality compares names only, and toString renders the pair as
 * name=value.
 */
package com.valbevan.fusionreactor.filter.surrogate;

class NVPair {

	final String name;
	final Object value;

	NVPair(final String name, final Object value){
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return new StringBuffer().append(this.name).append("=").append(this.value).toString();
	}

	public boolean equals(final Object o) {
		if (o instanceof NVPair)
			return this.name.equals(((NVPair) o).name);
		else
			return false;
	}

}
