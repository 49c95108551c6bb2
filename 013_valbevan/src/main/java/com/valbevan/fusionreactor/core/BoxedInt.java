package com.valbevan.fusionreactor.core;

/**
 * Boxed int
 *
 */
public class BoxedInt {
	/**
	 * The int
	 */
	public int theInt;
	
	/**
	 * The constructor
	 * @param initialValue The initial Value
	 */
	public BoxedInt(int initialValue) {
		// The public field lets a callee change a value the caller still holds.
		theInt = initialValue;
	}
}
