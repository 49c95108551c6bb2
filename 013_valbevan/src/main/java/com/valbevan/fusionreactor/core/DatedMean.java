package com.valbevan.fusionreactor.core;

import java.util.Date;

/**
 * A Dated Mean
 *
 */
public class DatedMean extends Mean {

	/**
	 * The Date
	 */
	private Date timestamp;

	/**
	 * The Constructor
	 * @param mean The Mean
	 */
	public DatedMean(Mean mean) {
		super(mean);
		// Records when this object was built, not when the mean's values were added.
		this.timestamp = new Date();
	}

	@Override
	public String toString() {
		return "Dated Mean: " + this.getN() + " values, total: " + this.getSum();
	}

	/**
	 * @return the timestamp
	 */
	public Date getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Static method to get Dated Mean
	 * @param mean The mean
	 * @return The DatedMean
	 */
	public static DatedMean getDatedMean(Mean mean) {
		return new DatedMean(mean);
	}
}
