/*
 * Counts crash-protection firings and rates them OK, WARNING or CRITICAL against two thresholds
 * over configured periods in seconds. A live object, built with no arguments, records firings
 * through signalFired into a MetricHitCounter and works out counts and status on demand. A
 * snapshot, built from stored values, answers from counts and statuses arrays whose indexes match
 * periods. Periods, the status period and the thresholds are read from
 * FusionReactor.configuration.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.MetricHitCounter;

/**
 * Crash Protection hit metric holder
 *
 */
public class CrashProtectionMetric {
	private long dateLastFired;
	private long firingCount;
	private int[] periods;
	/**
	 * Used only by snapshots: counts[i] and statuses[i] belong to periods[i].
	 */
	private long[] counts;
	private long threshold_ok2w;
	private long threshold_w2c;
	private String statusperiod;
	private String[] statuses;

	private MetricHitCounter history;

	/**
	 * Chooses whether counts and statuses come from history or from the stored arrays.
	 */
	private boolean isLiveObject = true;
	
	public CrashProtectionMetric(long dateLastFired, long firingCount, int[] periods, long[] counts, String statusperiod, String[] statuses, String thresholds) {
		// The chained constructor still reads configuration and builds a history; the assignments
		// below replace the periods and thresholds, and history goes unused once isLiveObject is
		// false.
		this();
		isLiveObject = false;
		this.dateLastFired = dateLastFired;
		this.firingCount = firingCount;
		this.periods = periods;		
		this.counts = counts;
		this.statusperiod = statusperiod;
		this.statuses = statuses;
		
		// Expects "ok2w,w2c", for example "1,2". Fewer than two values throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		String[] thresholdValues = thresholds.split(",");
		threshold_ok2w = Long.parseLong(thresholdValues[0]);
		threshold_w2c = Long.parseLong(thresholdValues[1]);		
	}
	
	public CrashProtectionMetric() {
		firingCount = 0;
		dateLastFired = 0;
		
		String periodsString = FusionReactor.configuration.getStringValue("metric.crashprotection.periods","20,60,600");
		String[] periodsStringArray = periodsString.split(",");
		//allow the array to be initialized from the config string
		periods = new int[periodsStringArray.length];
		for (int i=0; i < periodsStringArray.length; i++) {
			periods[i] = Integer.parseInt(periodsStringArray[i]);
		}
		
		initializeResettables();
		statusperiod = FusionReactor.configuration.getStringValue("metric.crashprotection.statusperiod","60");
		
		// The counter is built with the largest period, which is 600 for the default "20,60,600".
		history = new MetricHitCounter(largestValue(periods));	
	}
	
	/**
	 * Loads the status thresholds from the configuration.
	 */
	public void initializeResettables() {
		threshold_ok2w = FusionReactor.configuration.getIntValue("metric.crashprotection.statusthreshold.ok2w",1);
		threshold_w2c = FusionReactor.configuration.getIntValue("metric.crashprotection.statusthreshold.w2c",2);		
	}

	public String getAvailablePeriodsAsStringList() {
		return(FusionReactor.configuration.getStringValue("metric.crashprotection.periods","20,60,600"));
	}
	
	private int largestValue(int[] values) {
		// The array must hold at least one value, or indexing element 0 throws.
		int largest = values[0];
		for (int i = 0; i < values.length; i++) {
			largest = ((values[i] > largest)?values[i]:largest);
		}
		return(largest);
	}
	
	/**
	 * Clears the counts and history, but leaves the periods and thresholds as they are.
	 */
	public void zero() {
		firingCount = 0;
		dateLastFired = 0;		
		history = new MetricHitCounter(largestValue(periods));	
	}
	
	public synchronized long getDateLastFired() {
		return Long.valueOf(dateLastFired);
	}
	
	public synchronized long getFiringCount() {
		return Long.valueOf(firingCount);
	}
	
	/**
	 * Synchronized with the getters, so the time and count are updated together.
	 */
	synchronized void signalFired() {
		dateLastFired = System.currentTimeMillis();
		firingCount+=1;
		
		history.add();
	}

	public String getStatusPeriod() {
		return statusperiod;
	}
	
	/**
	 * Returns the defined thresholds as a comma separated string:
	 * the threshold for ok to warning, then the threshold for warning to critical.
	 * @return "ok2w,w2c"
	 */
	public String getThresholds() {
		return(threshold_ok2w + "," + threshold_w2c);
	}
	
	public int[] getAvailablePeriods() {
		return periods;
	}
	
	public long getFiringCountsForStatusPeriod() {
		// The status period is stored as a string and parsed on every call; the default "60"
		// matches one of the default periods.
		return getFiringCounts(Integer.parseInt(getStatusPeriod()));
	}
		
	public long getFiringCounts(final int period) {
		
		// A live object counts any window, configured or not. A snapshot returns -1 when the
		// period is not among its periods.
		if (isLiveObject) {
			return history.countEntriesSince(period);
		} else {
			//search over the available periods
			for (int i=0; i < counts.length; i++) {
				if (periods[i] == period) {
					return counts[i];
				}
			}
		}
		//else OOPS! Period wasn't available.
		return -1;
	}
	
	/**
	 * Returns null for a period that is not listed, whether the object is live or a snapshot.
	 */
	public String getStatus(final int period) {
		//count firings
		//check threshold
		for (int i=0; i < periods.length; i++) {
			if (periods[i] == period) {
				if (isLiveObject) {
					return computeLiveStatus(periods[i]);
				} else {
					return(statuses[i]);
				}
			}
		}

		//else OOPS! Period wasn't available.
		return null;
	}
	
	private String computeLiveStatus(final long seconds) {
		final int count = history.countEntriesSince(seconds);
		
		//get the thresholds
		final String[] thresholdsAsString = getThresholds().split(",");
		final int okToWarning = Integer.parseInt(thresholdsAsString[0]);
		final int warningToCritical = Integer.parseInt(thresholdsAsString[1]);
		
		if (count < okToWarning) {
			return "OK";
		}
		if (count < warningToCritical) {
			return "WARNING";
		}
		return "CRITICAL";
	}
	
	public String getStatusForStatusPeriod() {
		return getStatus(Integer.parseInt(getStatusPeriod()));
	}
}
