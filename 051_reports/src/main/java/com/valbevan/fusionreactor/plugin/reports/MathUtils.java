package com.valbevan.fusionreactor.plugin.reports;

/**
 * Small numeric helpers for the report aggregates.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * The value multiplied by itself, e.g. 3 gives 9. NaN stays NaN.
	 */
	public static double square(double value) {
		return value * value;
	}
}
