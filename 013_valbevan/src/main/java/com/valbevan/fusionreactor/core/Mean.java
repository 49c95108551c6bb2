package com.valbevan.fusionreactor.core;

public class Mean {

	private long n;

	private long sum;

	public Mean(long nDataPoints, long sum) {
		n = nDataPoints;
		this.sum = sum;
	}

	public Mean(Mean mean) {
		this.n = mean.getN();
		this.sum = mean.getSum();
	}

	public float getMean() {
		synchronized (this) {
			if (n > 0) {
				// An empty mean (n of 0) reports 0 instead of dividing by zero.
				return (float) sum / n;
			} else {
				return 0;
			}
		}
	}

	public long getN() {
		synchronized (this) {
			return n;
		}
	}

	public long getSum() {
		synchronized (this) {
			return sum;
		}
	}

	/**
	 * Add the new value to the mean.
	 * 
	 * @param value
	 *            one more value.
	 */
	public Mean add(long value) {
		synchronized (this) {
			n++;
			sum += value;
		}
		return this;
	}

	/**
	 * Add another Mean object to this one and return this mean.
	 * 
	 * @param mean
	 *            mean to add to this mean, if null then no op.
	 */
	public Mean add(Mean mean) {
		// Reading the other Mean's sum and count under its own locks, one after the other, does
		// not give an atomic snapshot of it.
		synchronized (this) {
			if (mean != null) {
				this.sum += mean.getSum();
				this.n += mean.getN();
			}
		}
		return this;
	}

	public static Mean add(Mean mean1, Mean mean2) {
		// Either argument may be null. The result is a new Mean, and neither input is changed.
		Mean result = new Mean(0, 0);
		result.add(mean1);
		result.add(mean2);

		return result;
	}

	public void reset() {
		synchronized (this) {
			sum = 0;
			n = 0;
		}
	}
}
