package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.MetricHitCounter;

/**
 * Counts crash protection firings and works out OK, WARNING or CRITICAL per period, either live or
 * from stored values.
 */
public class CrashProtectionMetric {

	// The following are set once constructed and are for use by the getters.
	private long dateLastFired;
	private long firingCount;
	private int[] periods;
	private long[] counts;
	private long threshold_ok2w;
	private long threshold_w2c;
	private String statusperiod;
	private String[] statuses;

	private MetricHitCounter history;

	/**
	 * False for objects built from stored values; these report the stored counts and statuses and
	 * never touch history.
	 */
	private boolean isLiveObject = true; // indicates whether this is an object
	// serialized from a past time, or a
	// current object.

	/**
	 * Construct an object for use in JMX reporting, of which values are
	 * specified manually rather than computed live. There should be no need to
	 * call methods such as signalFired on this object.
	 * @param dateLastFired
	 * @param firingCount
	 * @param periods
	 * @param counts
	 * @param statusperiod
	 * @param statuses
	 * @param thresholds
	 */
	public CrashProtectionMetric(long dateLastFired, long firingCount, int[] periods, long[] counts, String statusperiod, String[] statuses, String thresholds) {
		// Calls the live constructor first, so the configuration is read and a history is built,
		// then the stored values overwrite the fields.
		this();
		this.isLiveObject = false;
		this.dateLastFired = dateLastFired;
		this.firingCount = firingCount;
		this.periods = periods;
		this.counts = counts;

		this.statusperiod = statusperiod;
		this.statuses = statuses;
		// thresholds must hold two comma-separated numbers, e.g. "1,2"; fewer or non-numeric
		// values throw.
		String[] thresholdValues = thresholds.split(",");
		this.threshold_ok2w = Long.parseLong(thresholdValues[0]);
		this.threshold_w2c = Long.parseLong(thresholdValues[1]);
	}

	/**
	 * Construct a fresh metrics object for crash protection.
	 */
	public CrashProtectionMetric() {
		/*
		 * A correctly configured metrics object can count firings over
		 * multiple periods, and, based on these counts, calculate a status
		 * for several different periods, using configured thresholds for
		 * determining this status.
		 */
		// Initialize standard counters
		this.firingCount = 0;
		this.dateLastFired = 0;

		// Get periods
		String periodsString = FusionReactor.configuration.getStringValue("metric.crashprotection.periods", "20,60,600");
		// Each entry must be a whole number of seconds with no spaces; a bad entry throws
		// NumberFormatException.
		String[] periodsStringArray = periodsString.split(",");
		this.periods = new int[periodsStringArray.length];
		for (int i = 0; i < periodsStringArray.length; i++) {
			this.periods[i] = Integer.parseInt(periodsStringArray[i]);
		}

		// Get thresholds
		initializeResettables();

		// Get the period for which it is desirable to compute status, if
		// different from 60 seconds.
		this.statusperiod = FusionReactor.configuration.getStringValue("metric.crashprotection.statusperiod", "60");

		// Create bucketing counter
		this.history = new MetricHitCounter(largestValue(periods));
	}

	public void initializeResettables() {
		this.threshold_ok2w = FusionReactor.configuration.getIntValue("metric.crashprotection.statusthreshold.ok2w", 1);
		this.threshold_w2c = FusionReactor.configuration.getIntValue("metric.crashprotection.statusthreshold.w2c", 2);
	}

	public String getAvailablePeriodsAsStringList() {
		return FusionReactor.configuration.getStringValue("metric.crashprotection.periods", "20,60,600");
	}

	/**
	 * Get the largest value of an array of integers.
	 * @param al
	 * @return the largest value
	 */
	private int largestValue(int[] al) {
		// Throws if the array is empty.
		int largest = al[0];
		for (int i = 0; i < al.length; i++) {
			largest = al[i] > largest ? al[i] : largest;
		}
		return largest;
	}

	/**
	 * Zero all counters and reset this metrics rule to a "never matched"
	 * condition.
	 */
	public void zero() {
		firingCount = 0;
		dateLastFired = 0;
		// A new history drops all bucketed hits; the periods stay as they are.
		history = new MetricHitCounter(largestValue(periods));
	}

	/**
	 * Gets the date last fired.
	 * @return the date last fired
	 */
	public synchronized long getDateLastFired() {
		return this.dateLastFired;
	}

	/**
	 * Gets the firing count.
	 * @return the firing count
	 */
	public synchronized long getFiringCount() {
		return this.firingCount;
	}

	/**
	 * Signal that a request has fired this metric.
	 */
	synchronized void signalFired() {
		this.dateLastFired = System.currentTimeMillis();
		this.firingCount++;
		this.history.add();
	}

	/**
	 * Gets the statusperiod.
	 * @return the statusperiod
	 */
	public String getStatusPeriod() {
		return statusperiod;
	}

	/**
	 * Gets the thresholds.
	 * @return the thresholds
	 */
	public String getThresholds() {
		return threshold_ok2w + "," + threshold_w2c;
	}

	/**
	 * Gets the available periods.
	 * @return the available periods
	 */
	public int[] getAvailablePeriods() {
		return this.periods;
	}

	/**
	 * Gets the firing counts for status period.
	 * @return the firing counts for status period
	 */
	public long getFiringCountsForStatusPeriod() {
		// statusperiod must parse as an integer or this throws.
		return getFiringCounts(Integer.parseInt(getStatusPeriod()));
	}

	/**
	 * Gets the firing counts for a period.
	 * @param period
	 *            the period
	 * @return the firing counts, or -1 if the period is not monitored
	 */
	public long getFiringCounts(int period) {
		if (isLiveObject) {
			// A live object counts any period up to the history length; a stored one knows only
			// its listed periods.
			return history.countEntriesSince(period);
		} else {
			// Assumes counts lines up with periods by index.
			for (int i = 0; i < counts.length; i++) {
				if (periods[i] == period) {
					return counts[i];
				}
			}
			return -1;
		}
	}

	/**
	 * Get the status for this rule and a given period. This is expressed as a
	 * String of "OK", "WARNING" or "CRITICAL" based on counts in the given
	 * period and the thresholds for WARNING and CRITICAL, which are set upon
	 * configuration.
	 * @param period
	 *            an element of getAvailablePeriods()
	 * @return a String indicating status, "OK", "WARNING" or "CRITICAL"
	 */
	public String getStatus(int period) {
		// Gives null for a period that is not in the configured list, even on a live object.
		for (int i = 0; i < periods.length; i++) {
			if (periods[i] == period) {

				if (isLiveObject) {
					return computeLiveStatus(periods[i]);
				} else {
					return statuses[i];
				}
			}
		}
		return null;
	}

	private String computeLiveStatus(long seconds) {
		int count = history.countEntriesSince(seconds);

		String[] thresholdsAsString = getThresholds().split(",");
		int okToWarning = Integer.parseInt(thresholdsAsString[0]);
		int warningToCritical = Integer.parseInt(thresholdsAsString[1]);

		// With the defaults 1 and 2, zero firings give OK, one gives WARNING, and two or more give
		// CRITICAL.
		if (count < okToWarning) {
			return "OK";
		} else if (count < warningToCritical) {
			return "WARNING";
		} else {
			return "CRITICAL";
		}
	}

	/**
	 * Get the status for this rule and the status period. This is expressed as
	 * a String of "OK", "WARNING" or "CRITICAL" based on counts in the given
	 * period and the thresholds for WARNING and CRITICAL, which are set upon
	 * configuration.
	 * @return a String indicating status, "OK", "WARNING" or "CRITICAL"
	 */
	public String getStatusForStatusPeriod() {
		return getStatus(Integer.parseInt(getStatusPeriod()));
	}
}
