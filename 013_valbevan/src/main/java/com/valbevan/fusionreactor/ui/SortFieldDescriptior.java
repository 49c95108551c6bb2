/*
 * Holds a name and two flags, each set once by the constructor through private setters and read
 * back only through package-private getters.
 */
package com.valbevan.fusionreactor.ui;

class SortFieldDescriptior {
	/**
	 * Stays null if the constructor receives a null name.
	 */
	private String name = null;
	private boolean isField;
	private boolean startUp;

	public SortFieldDescriptior(String name, boolean isField, boolean startUp) {
		setName(name);
		setField(isField);
		setStartUp(startUp);
	}
	private void setName(String name) {
		this.name = name;
	}
	String getName() {
		return this.name;
	}
	private void setField(boolean isField) {
		this.isField = isField;
	}
	boolean isField() {
		return this.isField;
	}
	private void setStartUp(boolean startUp) {
		this.startUp = startUp;
	}
	boolean getStartUp() {
		return this.startUp;
	}
}
