package com.valbevan.fusionreactor.j2ee.core;

/**
 * Record for a running mean calculation. The mean can be 'added' to another mean using
 * {@link #add(long)}. or {@link #add(Mean mean)}, and the {@link #getMean()} function returns the
 * current mean.
 * 
 * Calls to the methods are synchronized, and so Mean objects can be used by multiple threads.
 */
public class Mean {
	/**
	 * Counts and sums are longs, so a sum beyond Long.MAX_VALUE wraps without any check.
	 */
	private long n;
	private long sum;

	/**
	 * Create a mean object
	 * 
	 * @param nDataPoints the data point count
	 * @param sum the current sum
	 */
	public Mean(final long nDataPoints, final long sum) {
		this.n = nDataPoints;
		this.sum = sum;
	}

	/**
	 * Create a resultMean object, copying the values from another resultMean object
	 * 
	 * @param mean the resultMean object to copy
	 */
	public Mean(final Mean mean) {
		// The two fields are read under separate locks, so a concurrent add can make the copy
		// inconsistent.
		this.n = mean.getN();
		this.sum = mean.getSum();
	}

	/**
	 * Return the actual mean value (sum / n)
	 * 
	 * @return the mean, or 0.0 if no data points were added
	 */
	public float getMean() {
		synchronized (this) {
			if (this.n > 0) {
				// Division is in float; for example sum 7 and n 2 give 3.5.
				return (float) this.sum / this.n;
			}
			return 0.0F;
		}
	}

	/**
	 * Get the current data point count
	 * 
	 * @return the number of added values
	 */
	public long getN() {
		synchronized (this) {
			return this.n;
		}
	}

	/**
	 * Get the current total of added values
	 * 
	 * @return the sum of all added values
	 */
	public long getSum() {
		synchronized (this) {
			return this.sum;
		}
	}

	/**
	 * Add a value to the current mean.
	 * 
	 * This method increments the data point count (n) by one, and adds the provided value to the
	 * sum of values.
	 * 
	 * @param value the value to add
	 * @return the Mean object if method chaining is required
	 */
	public Mean add(long value) {
		synchronized (this) {
			this.n++;
			this.sum += value;
		}
		return this;
	}

	/**
	 * Merge an existing resultMean object into the current resultMean.
	 * 
	 * This method increments the data point count (n) by the number of data points the supplied
	 * resultMean object represents, and adds the supplied values to the current sum.
	 * 
	 * @param mean the resultMean object to merge
	 * @return the Mean object if method chaining is required
	 */
	public Mean add(final Mean mean) {
		if (mean != null) {
			// The other mean's sum and count are read together under its own lock before this
			// object is locked, so the two locks are never held at once. Merging an object
			// into itself doubles it.
			final long otherSum;
			final long otherN;
			synchronized (mean) {
				otherSum = mean.sum;
				otherN = mean.n;
			}
			synchronized (this) {
				this.sum += otherSum;
				this.n += otherN;
			}
		}
		return this;
	}

	/**
	 * Add two resultMean objects together, returning a new object with the summed values.
	 * 
	 * This method will return a new resultMean object, the new objects data point count will be
	 * increased by the sum of the two existing resultMean objects data point count, and the new
	 * objects value sum will be increased by the sum of the two existing resultMean objects.
	 * 
	 * 
	 * @param mean1 the first resultMean object to add
	 * @param mean2 the second resultMean object to add
	 * @return a new resultMean object representing the sum of both resultMean objects provided.
	 */
	public static Mean add(Mean mean1, Mean mean2) {
		// Either argument may be null and is then skipped; the inputs are never modified.
		Mean result = new Mean(0, 0);
		result.add(mean1);
		result.add(mean2);
		return result;
	}

	/**
	 * Reset the Mean object, this resets n and sum to zero
	 */
	public void reset() {
		synchronized (this) {
			this.sum = 0;
			this.n = 0;
		}
	}
}
