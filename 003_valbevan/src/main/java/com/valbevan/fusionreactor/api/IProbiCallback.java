package com.valbevan.fusionreactor.api;

/**
 * A callback used to handle an event from the Probi Heartbeat.
 * 
 * The benefit of using a callback, over a handrolled listener, is that FusionReactor guarantees the lifetime of
 * your component, and will stop your component if it is disabled at run time. FusionReactor uses weak
 * referencing of the callback.
 * 
 * 
 * @see FRAPI#registerCallback(IProbiCallback, long)
 */
public interface IProbiCallback {

	/**
	 * A handle to a callback registration, used to cancel it.
	 */
	public interface ICallbackRegistration {

		/**
		 * Disable polling of the call back. This should be called when the referenced object is being disposed.
		 */
		public void cancel();

	}

	/**
	 * A simple interface allowing metrics to be posted which returns immediately, posting metrics, asynchronously into the probi queue.
	 */
	public interface IMetricStore {
		/**
		 * Responsible for sending out metric information. This can be both numeric and text.
		 * Numeric metrics are always recorded as Double, see
		 * {@link FRAPI#postNumericAggregateMetric(String, float)} in order to post the raw value.
		 * If you are sending text metrics and want to be able to print charts of the data by the same name, i.e. the
		 * time series, then prefix the metric name with "mean_" to get an aggregate version of the metric. See the
		 * metrics explorer help for more information.
		 * Please Note, metrics with a prefix "base_" are reserved for FusionReactor and should not be written to.
		 *
		 * @param name
		 * 			name of the metric used in grouping. Packages names following Java conventions are allowed. All parts
		 *          of the name must contain alphanumeric characters.
		 * @param data
		 * 			data that will be added to the metric.
		 */
		void post(String name, Number data);
	}

	/**
	 * Call back method to trigger when a heartbeat poll is triggered, MUST return as soon as possible.
	 * Under the covers, the returned metrics are posted to an asynchronous queue for processing, avoiding any capability that the callback does a lot of work.
	 * @param metricStore an object which can be used to post metrics for sending to the UI.
	 */
	void callBack(IMetricStore metricStore);
}
