package com.valbevan.fusionreactor.j2ee.common.core;

/**
 * A thread-safe running count and sum, from which the average is computed.
 */
public class Mean {
	private long n;
	private long sum;

	public Mean(long nDataPoints, long sum) {
		n = nDataPoints;
		this.sum = sum;
	}

	public Mean(Mean mean) {
		n = mean.getN();
		sum = mean.getSum();
	}

	/**
	 * Returns 0 when there are no data points, instead of dividing by zero. For example, sum 10
	 * over n 4 gives 2.5.
	 */
	public float getMean() {
		synchronized (this) {
			if (n > 0) {
				return (((float) sum) / n);
			}
			return 0.0f;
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

	public Mean add(long value) {
		synchronized (this) {
			n++;
			sum += value;
		}
		return this;
	}

	/**
	 * A null argument is ignored.
	 */
	public Mean add(Mean mean) {
		if (mean != null) {
			// The other mean is read under its own lock before this one is locked, so the two
			// locks are never held at once.
			long otherSum;
			long otherN;
			synchronized (mean) {
				otherSum = mean.sum;
				otherN = mean.n;
			}
			synchronized (this) {
				sum += otherSum;
				n += otherN;
			}
		}
		return this;
	}

	/**
	 * Builds a new Mean, so neither argument is modified. Either argument may be null.
	 */
	public static Mean add(Mean mean1, Mean mean2) {
		Mean result = new Mean(0L, 0L);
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
