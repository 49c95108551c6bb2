package com.valbevan.fusionreactor.fac.archiver;

/**
 * A name and value filled in separately, as when the two halves of an archive history entry
 * (".dts" and ".text") are read one at a time.
 */
class NVPair {

	private String name;
	private Object value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
