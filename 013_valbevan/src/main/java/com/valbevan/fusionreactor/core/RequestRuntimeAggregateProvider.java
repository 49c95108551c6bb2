package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.core.metricsprocessor.MetricProbe;
import com.valbevan.fusionreactor.core.probe.RequestProbe;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.logging.LogHandler;

import java.util.Timer;
import java.util.logging.Level;

/**
 *  Responsible for maintaining an instance of the probing classes.<br> <br> Timings get
 * registered on the RequestProbe and periodically turned into a DatedMean due to the MetricProbe. MetricProbe samples every second
 * the RequestProbe for its mean (average response time for input requests since the last sample). MetricProbe keeps an history of these samples. <br> <br>
 * This provider is internal to FusionReactor, and although is available through the FusionReactor class, should not usually be accessed directly by the
 * user.
 * Use the FusionReactor class to access core FusionReactor objects and functionality. <br> <br> The {@link FusionReactor} class is a static
 * class that represents an external FusionReactor API.  FusionReactor Listeners receive events about what the code is doing.  The
 * FusionReactor object allows you to both receive events and get access to core Fusion Reactor objects and providers.
 *
 */

@SuppressWarnings("rawtypes")
public class RequestRuntimeAggregateProvider implements FusionEventListener {

	/**
	 * Created lazily by instance(); the constructor is public as well, so extra instances are
	 * possible, and each one starts its own timer and registers itself as a listener.
	 */
	private static RequestRuntimeAggregateProvider singleton = null;
	/**
	 * Sampling period of the MetricProbe timer in milliseconds, so each history slot covers one
	 * second.
	 */
	private final static int PERIOD = 1000;

	RequestProbe rp = new RequestProbe();
	MetricProbe mp;
	/**
	 * Daemon timer, so a sampling thread left running does not keep the JVM alive.
	 */
	Timer mpTimer = new Timer(true);

	/**
	 * Accessor for the singleton instance of the RequestRuntimeAggregateProvider object.
	 *
	 * @return singleton - the instance of RequestRuntimeAggregateProvider singleton
	 */
	public static synchronized RequestRuntimeAggregateProvider instance() {
		// The synchronized method makes lazy creation atomic, so concurrent first callers share
		// one instance.
		return (singleton != null) ? singleton : (singleton = new RequestRuntimeAggregateProvider());
	}

	/**
	 * Cancels all timers.
	 */
	public void shutdown() {
		// The timer is created at field initialisation and never reassigned, so this check only
		// matters if that changes. After cancel() it cannot be rescheduled, so sampling stops for
		// good.
		if (mpTimer != null) {
			mpTimer.cancel();
		}
	}

	/**
	 * Constructs a RequestRuntimeAggregateProvider and instantiates the Probes used to monitor requests.
	 */
	public RequestRuntimeAggregateProvider() {
		// Keeps 60 one-second samples, so the period arguments below can reach back at most 60
		// seconds.
		mp = new MetricProbe(rp, 60);
		// A zero delay takes the first sample at once. Each later sample reads whatever the
		// RequestProbe gathered since the previous capture.
		mpTimer.schedule(mp, 0, PERIOD);

		// Registers this instance for events even though handle() ignores them.
		FusionReactor.addEventListener(this);
		LogHandler.log("reactor", Level.INFO, "RequestRuntimeAggregateProvider instantiated");
	}

	/**
	 * Not used.
	 *
	 * @param fe - FusionEvent
	 */
	public void handle(FusionEvent fe) {

	}

	/**
	 * Returns the mean runtime for inbound HTTP requests. (Time spent in ms to process request.)
	 *
	 * @param period - period in seconds
	 * @return mean - mean runtime for inbound requests during <code>period</code>
	 */
	public float getMeanRequestsRuntime(int period) {
		// A period longer than the stored history is clamped to what exists. For example, period
		// 300 with 60 samples averages all 60.
		return mp.computeMean(period);
	}

	/**
	 * Returns the number of processed inbound HTTP requests.
	 *
	 * @param period - in seconds
	 * @return n - number of processed inbound HTTP requests
	 */
	public long getRequestsCount(int period) {
		// The same clamping applies here, so period 0 or less sums nothing and returns 0.
		return mp.computeN(period);
	}

	/**
	 * Returns the number of processed inbound HTTP requests for the current (last completed) second in Time
	 *
	 * @return n - number of processed inbound HTTP requests for the current (last completed) second in Time
	 */
	public long getRuntimeRequestsPerSecond() {
		// Returns 0 before the first sample has been queued.
		return mp.getCurrentQuantity();
	}

	/**
	 * Returns an integer list giving the number of processed requests per second in time since the beginning of logging.
	 *
	 * @return Returns an integer list giving the number of processed requests per second in time since the beginning of logging.
	 */
	public int[] getRuntimeRequestsPerSecondHistory() {
		int[] returnQueue;

		// Holding the MetricProbe monitor blocks run() and computeQuantities(), so the array and
		// its count stay consistent while they are copied.
		synchronized (mp) {
			DatedMean[] queue = mp.getSampleMeans();
			returnQueue = new int[mp.getNumberOfSampleMeans()];
			for (int i = 0; i < mp.getNumberOfSampleMeans(); i++) {
				// Slots may still be null before the first fill, and those stay 0 in the result.
				if (queue[i] != null) {
					returnQueue[i] = (int) queue[i].getN();
				}
			}
		}

		return returnQueue;
	}

	/**
	 * Returns a long list of where each element represents the number of millis since epoch time for each entry in the history.
	 *
	 * @return Returns a long list where each numer is the millis since epoch time for each entry in the history.
	 */
	public Long[] getRuntimeRequestPerSecondHistoryTimestamps() {
		Long[] returnStamps;

		// Locks for the same reason as the count history, so timestamps line up index for index
		// with getRuntimeRequestsPerSecondHistory().
		synchronized (mp) {
			DatedMean[] stamps = mp.getSampleMeans();
			returnStamps = new Long[mp.getNumberOfSampleMeans()];
			for (int i = 0; i < mp.getNumberOfSampleMeans(); i++) {
				// Null slots stay null in the returned array rather than being zero-filled.
				if (stamps[i] != null) {
					returnStamps[i] = new Long(stamps[i].getTimestamp().getTime());
				}
			}
		}

		return returnStamps;
	}

	/**
	 * Returns the historical roadmap of requests per second as a String.
	 *
	 * @return String - historical roadmap of requests per second as a String
	 */
	public String getRuntimeRequestsPerSecondHistoryString() {
		// Every value is followed by a space, including the last one; an empty history yields "".
		StringBuffer sb = new StringBuffer();
		int[] q = getRuntimeRequestsPerSecondHistory();
		for (int i = 0; i < q.length; i++) {
			sb.append(q[i]).append(" ");
		}
		return sb.toString();
	}

}
