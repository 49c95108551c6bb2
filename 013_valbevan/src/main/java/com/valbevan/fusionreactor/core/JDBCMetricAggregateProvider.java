/*
 * Collects JDBC query timings in two ways. A lazily created singleton starts a daemon timer that
 * runs a MetricProbe over a JDBCProbe once a second, and that probe answers the windowed count,
 * mean and history queries. It also registers itself as an event listener. JDBCMetricAddedEvents
 * that carry a request whose tracking flags ask for stats are added to running totals of query
 * count and elapsed time. Status labels come from comparing each windowed mean with thresholds
 * read from the configuration.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.JDBCProbe;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.JDBCMetricAddedEvent;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.Timer;
import java.util.logging.Level;

public class JDBCMetricAggregateProvider implements FusionEventListener {

	private static JDBCMetricAggregateProvider singleton = null;

	/**
	 * Each entry is passed as the period argument to getMeanJDBCTime, and getJDBCStatuses returns
	 * one status per entry in this order.
	 */
	public static final int periods[] = { 1, 5, 10, 60 };
	/**
	 * getJDBCStatuses reports OK for a mean equal to either of these two values rather than
	 * comparing it with the thresholds.
	 */
	public static final int REQUEST_OVERFLOW = -1;
	public static final int DATA_UNDERFLOW = -2;
	/**
	 * Total elapsed time is kept as a float and read back by casting to long, so fractions are
	 * dropped when it is read.
	 */
	public float totalExecutionElapsedTime = 0;
	public long totalQueries = 0;
	private static final int PERIOD = 1000;

	private MetricProbe mp = null;
	private JDBCProbe jp = null;
	private Timer mpTimer = null;

	private JDBCMetricAggregateProvider() {
		// Passing true makes the timer thread a daemon, so it does not keep the JVM running.
		this.mpTimer = new Timer(true);
		this.jp = new JDBCProbe();
		this.mp = new MetricProbe(this.jp, 60);
		// The first run starts at once, then the task repeats with a PERIOD (1000 ms) delay
		// between runs.
		this.mpTimer.schedule(this.mp, 0, PERIOD);
		// From here on handle receives events, so the first call to instance() is what starts both
		// sampling and stats collection.
		FusionReactor.addEventListener(this);
	}

	public void shutdown() {
		if (this.mpTimer != null) {
			this.mpTimer.cancel();
		}
	}

	// singleton access point
	public synchronized static JDBCMetricAggregateProvider instance() {
		// Being a synchronized static method stops two threads that call it together from each
		// building an instance, with its own timer and listener.
		return (JDBCMetricAggregateProvider.singleton != null) ? JDBCMetricAggregateProvider.singleton
				: (JDBCMetricAggregateProvider.singleton = new JDBCMetricAggregateProvider());
	}
	
	private void log(Object toLog) {
		if (LogHandler.isLoggable("reactor", Level.INFO)) {
			LogHandler.log("reactor", Level.INFO,
					"JDBCMetricAverages Listener: " + toLog.toString());
		}
	}

	private void debug(Object toLog) {
		if (LogHandler.isLoggable("reactor", Level.FINEST)) {
			LogHandler.log("reactor",
					"JDBCMetricAverages Listener: " + toLog.toString());
		}
	}

	public void handle(FusionEvent fe) {

		if (fe instanceof JDBCMetricAddedEvent) {
			JDBCMetricAddedEvent event = (JDBCMetricAddedEvent) fe;
			this.debug("Handling: " + event.toString());
			
			JDBCMetricHolder metric = event.getNewestMetric();
			
			// Events without a request are dropped before the tracking flags are read.
			if (((JDBCMetricAddedEvent) fe).getFusionRequest() == null) {
				return;
			}
	
			if (((JDBCMetricAddedEvent) fe).getFusionRequest().getCrashProtectionTrackingFlags().cpIncludeInStats) {
				handleOverallMetrics(metric);
			}
		}
	}

	public long getRequestsCount(int period) {
		return this.mp.computeN(period);

	}
	
	public int getMeanJDBCTime(int period) {
		return (int) this.mp.computeMean(period);
	}

	public String toString() {
		return "FusionReactor JDBC Metric Averages (Event Listener)";
	}

	public float getJDBCScalingValue() {
		// A setting that is not a number makes parseFloat throw NumberFormatException.
		return Float.parseFloat(FusionReactor.configuration.getStringValue("metric.jdbc.scaling", "8000"));
	}

	public String getJDBCThresholds() {
		// With the defaults this returns "2000,4000", which getJDBCStatuses splits again into two
		// floats.
		int ok2w = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.ok2w",2000);
		int w2c = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.w2c",4000);
		return ok2w+","+w2c;
	}
	
	public int getJDBCStatusPeriod() {
		return Integer.parseInt(FusionReactor.configuration.getStringValue("metric.jdbc.statusperiod", "5"));
	}
	
	public String[] getJDBCStatuses () {
		String returnStrings[] = new String[this.periods.length];//Ok, warning Critical
		String values[] = this.getJDBCThresholds().split(",");
		float normalToWarning = Float.parseFloat(values[0]);
		float warningToCritical = Float.parseFloat(values[1]);
		for (int k = 0; k < this.periods.length; k++) {
			// With the default thresholds a mean of 1999 is OK, 2500 is WARNING, and 4000 or more
			// is CRITICAL.
			float currentval = this.getMeanJDBCTime(this.periods[k]);
			if (currentval == this.DATA_UNDERFLOW
					|| currentval == this.REQUEST_OVERFLOW) {
				returnStrings[k] = "OK";
			} else if (currentval < normalToWarning) {
				returnStrings[k] = "OK";
			} else if (currentval < warningToCritical) {
				returnStrings[k] = "WARNING";
			} else {
				returnStrings[k] = "CRITICAL";
			}
		}
		return returnStrings;
	}
	
	private synchronized void handleOverallMetrics (JDBCMetricHolder mh) {
		// A long can't exceed MAX_VALUE, so this is true only when the count equals it. Only the
		// count resets; the elapsed time total keeps growing.
		if (this.totalQueries >= Long.MAX_VALUE) {
			LogHandler
					.log("reactor",
							Level.WARNING,
							"JDBCMetricAverages Listener: WARNING:  The count of overall queries is being rolled back to 0 because it exceeded the maximum long value ("
									+ Long.MAX_VALUE + ")");
			this.totalQueries = 0;
		}
		this.totalExecutionElapsedTime += mh.getExecutionElapsedTime();
		this.totalQueries ++;
	}
	
	public synchronized long getOverallMeanJDBCTime() {
		if (totalQueries == 0) {
			return 0;
		} else
			return (long) this.totalExecutionElapsedTime / this.totalQueries;
	}
	
	public long getOverallQueryCount() {
		return this.totalQueries;
	}
	
	public long getOverallQueryRuntime() {
		return (long) this.totalExecutionElapsedTime;
	}
	
	public int[] getRuntimeRequestsPerSecondHistory() {
		// Empty sample slots stay 0 in the returned array, which has the same length as the sample
		// array.
		DatedMean array[] = this.mp.getSampleMeans();
		int returnQueue[] = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				returnQueue[i] = (int) array[i].getN();
			}
		}
		return returnQueue;
	}
	
	public Long[] getRuntimeRequestPerSecondHistoryTimestamps() {
		DatedMean array[] = this.mp.getSampleMeans();
		// Empty sample slots stay null here, unlike the 0s in the count history.
		Long returnStamps[] = new Long[array.length];
		for (int j = 0; j < array.length; j++) {
			if (array[j] != null) {
				returnStamps[j] = new Long(array[j].getTimestamp().getTime());
			}
		}
		return returnStamps;
	}
}
