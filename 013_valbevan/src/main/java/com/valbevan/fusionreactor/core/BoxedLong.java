package com.valbevan.fusionreactor.core;

/**
 * The Boxed Long
 *
 */
public class BoxedLong {
	/**
	 * The Long
	 */
	public long theLong;
	
	/**
	 * The Constructor
	 * @param initialValue The Initial Value
	 */
	public BoxedLong(long initialValue) {
		// The public field lets a callee change a value the caller still holds.
		theLong = initialValue;
	}
	
}
