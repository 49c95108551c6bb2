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
		// The other Mean's sum and count are read together under its own lock before this one is
		// locked, so the two locks are never held at once.
		if (mean != null) {
			long otherSum;
			long otherN;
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
