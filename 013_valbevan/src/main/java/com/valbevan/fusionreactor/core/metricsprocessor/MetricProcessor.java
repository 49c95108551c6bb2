package com.valbevan.fusionreactor.core.metricsprocessor;

import com.valbevan.fusionreactor.core.DatedMean;
import com.valbevan.fusionreactor.core.Mean;
import com.valbevan.fusionreactor.core.Queue;

import java.util.TimerTask;

/**
 * This class is responsible for aggregating request duration samples. <br><br>
 * This implementation makes this process periodical. <br>
 * MetricProcessor does:<br>
 * - Sampling of the one second mean (store it into
 * queues).<br>
 * - Compute various metrics on periods covered by the size of the
 * queue.<br>
 *
 */

public class MetricProcessor extends TimerTask {

	private Mean oneSecondMean;
	private DatedMean[] oneSecondMeanArray;
	/**
	 * Holds at most 60 one-second entries.
	 */
	private Queue metricsLast60Seconds;
	private Queue metricsLast60Minutes;
	private boolean debug = false;
	private int oneMinute = 60;

	/**
	 * Constructor for the scheduled task.
	 */
	public MetricProcessor() {
		// All calls to add() and run() synchronize on this object, so it must never be reassigned.
		oneSecondMean = new Mean(0, 0);
		oneSecondMeanArray = new DatedMean[oneMinute];
		metricsLast60Seconds = new Queue(oneMinute);
		metricsLast60Minutes = new Queue(oneMinute);
	}


	/**
	 * Returns the number of requests during the last completed second.
	 *
	 * @return long - number of requests during the last completed second
	 */
	public long getCurrentQuantity() {
		// Locks on the queue, which computeQuantities and computeMean also use, rather than on
		// this object.
		synchronized (metricsLast60Seconds) {
			try {
				return ((DatedMean) metricsLast60Seconds.getLast()).getN();
			}
			catch (Exception e) {
				return 0;
			}

		}
	}

	/**
	 * Adds a new request duration value.
	 *
	 * @param sample long
	 */
	public void add(long sample) {
		synchronized (oneSecondMean) {
			oneSecondMean.add(sample);
		}
	}

	/**
	 * Returns the one second mean array of request durations.
	 *
	 * @return DatedMean[] - The one second mean array of request durations
	 */
	public DatedMean[] getMetricsLast60Seconds() {
		return oneSecondMeanArray;
	}

	/**
	 * Executes the timertask.<br>
	 * <br>
	 * Shifts back to 0 the oneSecondMean (reseting it) to store the new mean for
	 * the last finished second. Updates the computation for the number of
	 * requests of the last second and sets the internal array of computed mean
	 * for this last second.
	 */
	public void run() {
		synchronized (oneSecondMean) {
			// Snapshotting and resetting under one lock ensures that a sample arriving in between
			// is neither lost nor counted twice.
			metricsLast60Seconds.add(DatedMean.getDatedMean(oneSecondMean));
			oneSecondMean.reset();
		}
		computeQuantities();
	}

	/**
	 * Returns the mean (average) of requests runtime results
	 *
	 * @param period in seconds
	 * @return mean for the requested period
	 */
	public synchronized int computeMean(int period) {
		// computeMean holds this object's monitor and then the queue's. Other paths take only one
		// of them, so there is no lock-order cycle.
		float total = 0;
		float values = 0;

		synchronized (metricsLast60Seconds) {
			int lastElement = metricsLast60Seconds.size() - period;
			if (lastElement < 0) {
				lastElement = 0;
			}

			for (int i = metricsLast60Seconds.size() - 1; i >= lastElement; i--) {
				DatedMean entry = oneSecondMeanArray[i];
				if (entry != null) {
					values += entry.getN();
					total += entry.getSum();
				}
			}
			// The average is whole-number rounded, unlike MetricProbe's one decimal. A zero count
			// divides by 1 and yields 0.
			return Math.round(total / (values > 0 ? values : 1));
		}
	}

	/**
	 * Copies the queued one second means into the internal array.
	 */
	private void computeQuantities() {
		synchronized (metricsLast60Seconds) {
			for (int j = 0; j < metricsLast60Seconds.size(); j++) {
				oneSecondMeanArray[j] = (DatedMean) metricsLast60Seconds.get(j);
			}
		}
	}
}
