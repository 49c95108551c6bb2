package com.valbevan.fusionreactor.plugin.coldfusion;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Running average of one ColdFusion statistic, such as the connection count of a datasource pool,
 * for ColdFusion versions whose monitor reports only the current value. Each sample is added with
 * updateData; getAvg is the mean of all samples so far.
 */
public class AverageCFStatCalculator {

	private double total;

	private long samples;

	/**
	 * Adds one sample.
	 */
	public synchronized void updateData(double value) {
		total += value;
		samples++;
	}

	/**
	 * The mean of the samples so far, 0 before the first one.
	 */
	public synchronized double getAvg() {
		if (samples == 0) {
			return 0;
		}
		return total / samples;
	}

	/**
	 * Rounds half up to the given number of decimal places, so round(2.5, 0) is 3.0.
	 */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
}
