package com.valbevan.fusionreactor.api;

import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Entry point to the agent's public API; callers go through getInstance() and must cope with a
 * null result whenever the agent is not loaded or the factory lookup fails.
 */
public abstract class FRAPI
{

	/**
	 * Return codes for kill(long, String); explainKillStatus(int) turns them into readable text.
	 */
	public final static int KILL_STATUS_ALREADY_DISPOSED = 0;

	public final static int KILL_STATUS_ALREADY_NOTIFIED = 1;

	public final static int KILL_STATUS_KILLED = 2;

	public final static int KILL_STATUS_UNABLE = 3;

	public final static int KILL_STATUS_NOT_KILLED = 4;

	public final static String TRACE_CONTEXT_ID = "FusionRequest.Traces";

	public final static String TRACE_CONTEXT_NAME = "Traces";

	/**
	 * Returns null, never throws, when the shared map is unset, holds no "FRAPIImplFactory" entry,
	 * or the reflective call fails; a fresh lookup is made on every call.
	 */
	public final static FRAPI getInstance()
	{
		if (sharedMap == null)
		{
			return null;
		}

		// the implementation is obtained reflectively from the factory held in the shared map
		Object factory = sharedMap.get("FRAPIImplFactory");
		if (factory == null)
		{
			return null;
		}
		try
		{
			// Looked up by name via reflection so this class needs no compile-time link to the
			// factory's type; the factory only has to expose a public no-argument getFRAPIImpl.
			Method m = factory.getClass().getMethod("getFRAPIImpl", (Class[]) null);

			// A ClassCastException here, if the factory returns something else, lands in the catch
			// below and also yields null.
			return (FRAPI) m.invoke(factory, (Object[]) null);

		}
		catch (Exception e)
		{
			// Failures are only printed to stderr, so a misconfigured factory shows up as a null
			// instance plus a stack trace.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a message into the trace output of the current request; the constants
	 * TRACE_CONTEXT_ID and TRACE_CONTEXT_NAME name that trace context.
	 */
	public abstract void trace(String message);

	/**
	 * Object variant of trace, for values that are not already strings.
	 */
	public abstract void trace(Object object);

	// FR specifics

	public abstract boolean isFusionReactorRunning();

	/**
	 * Timeout in milliseconds for the current page.
	 */
	public abstract void setPageTimeout(int ms);

	/**
	 * Snapshot of requests currently executing.
	 */
	public abstract IFusionRequestSurrogate[] getRunningRequests();

	/**
	 * Snapshot of requests that have recently completed.
	 */
	public abstract IFusionRequestSurrogate[] getRecentRequests();

	/**
	 * Live configuration object; changes made through it affect the running agent.
	 */
	public abstract ConfigurationSurrogate getRunningConfiguration();

	/**
	 * Rejects an invalid folder with ConfigurationInvalidExceptionSurrogate and I/O problems with
	 * IOException.
	 */
	public abstract void setRequestCaptureFolder(String path) throws ConfigurationInvalidExceptionSurrogate,
		IOException;

	/**
	 * @return one of the KILL_STATUS_xxx constants.
	 * @see #explainKillStatus(int)
	 */
	public abstract int kill(long requestId, String message);

	/**
	 * Tries to give a reasoning for situations in which the various forms of kill(requestId,
	 * message) couldn't terminate the request.
	 */
	public abstract String explainKillStatus(int killStatus);

	/**
	 * The four memory getters return separate figures, so do not assume they sum to one another.
	 */
	public abstract long getFreeMemory();

	public abstract long getTotalMemory();

	public abstract long getUsedMemory();

	public abstract long getAllocatedMemory();

	/**
	 * @return A percent value (0-100)
	 */
	public abstract short getCpuUsage();

	/**
	 * getStartTime, getStartedAt and getUptime are separate accessors; compare their units before
	 * mixing them.
	 */
	public abstract long getStartTime();

	public abstract String getStartTimeString();

	public abstract long getUptime();

	public abstract boolean isRequestProtectionActive();

	public abstract boolean isTimeoutProtectionActive();

	public abstract boolean isMemoryProtectionActive();

	public abstract int getLogFileVersion();

	/**
	 * Looks up a single request by the same id that kill(long, String) accepts.
	 */
	public abstract IFusionRequestSurrogate getRequest(long requestID);

	/**
	 * Writes message into the specified log using CF formatting.
	 */
	public abstract void log(String level, String log, String message);

	/**
	 * Same as the three-argument log but with the implementation's default level.
	 */
	public abstract void log(String log, String message);

	/**
	 * FusionReactor specific aspect of setting a VM property.
	 * 
	 * Example: [setVMOption("Xmx", "32m")]
	 */
	public abstract void setVMOption(String optionName, String optionValue);

	public abstract long getStartedAt();

	public abstract void rotateLogs();

	/**
	 * Polling interval of the probe cycle; registerCallback intervals are given in milliseconds.
	 */
	public abstract long getProbeInterval();

	/**
	 * getCurrentLogFolder and getCurrentLogDirectory are separate methods; keep both when
	 * implementing.
	 */
	public abstract File getCurrentLogFolder();

	public abstract File getCurrentLogDirectory();

	/**
	 * Returns the time (as UNIX time) of the next assumed log rotation.
	 * 
	 * Please note that this method returns a proposed time only, based on the current size and modification
	 * time of the active request logfile. This may differ from the actual rotation time in case of low
	 * traffic situations (for example over the weekend) or if the size of the log is configured to be larger.
	 */
	public abstract long getNextRotationTime();

	/**
	 * Retrieves the user-extensible name of the user tracking cookie.
	 */
	public abstract String getUserCookieName();

	/**
	 * Retrieves the value of the user tracking cookie, if available.
	 */
	public abstract String getUserCookieValue(String name, String user);

	/**
	 * Determines whether the server has completed loading, has been freshly installed or has been upgraded.
	 */
	public abstract boolean isInitialized();

	/**
	 * Returns true if FR was either shut down normally and now starts without applying any of the "crash
	 * protections' that might have been loaded otherwise, or if there were no crash protection misses.
	 * 
	 * @return false in cases where the JVM has not been shut down completely, or when FusionReactor contains
	 *         a fix to the issue that let to the miss.
	 */
	public abstract boolean wasShutdownCleanly();

	/**
	 * Retrieve the latest log file access object for the given log. For example to obtain the latest CPUThread log use
	 * <code>AgentProxy.getLogfile(IFusionLoggerService.LOG_CPUTHREAD);</code>
	 * Returns null in the event of failure.
	 * @param type the log type constant to retrieve
	 * @return the logfile
	 */
	public abstract File getLogfile(String type);

	/**
	 * Allows a log to be deleted. This method is only successful
	 * when passed a valid log constant matching:
	 *  LOG_REQUEST, LOG_REACTOR, LOG_JDBC, jdbc-render or
	 * LOG_CRASHPROTECTION. See the IFusionLoggerService constants for details.
	 * @param type the log type constant to delete
	 * @return true if the log file is deleted. False if the operation fails, or the log is not in the list.
	 */
	public abstract boolean deleteLog(String type);

	/**
	 * An asynchronous event is sent to the event bus. The method returns immediately, whether or not the event
	 * was subscribed to. When an event is sent asynchronously, if there are multiple subscribers, they may receive
	 * the event in a different order each time. It is a best practice to design all event handlers in such a way that
	 * event ordering is not important. If handler execution order is essential, it is expected that the projects use
	 * the combination of asynchronous and synchronous events. In this case, an asynchronous event indicates a request
	 * to take an action, and a synchronous event is sent back to confirm completion of the action.
	 *
	 * @param event the event to send
	 * @return true if the event was sent correctly
	 */
	public abstract boolean sendOsgiEventAsync(IEvent event);

	/**
	 * A synchronous event is sent to the event bus. The method blocks waiting for a response up to the given timeout,
	 * and the sender delivers the event synchronously. Only a single receiver is expected to respond to the event,
	 * so an {@link IllegalStateException} is thrown if an attempt is made to send an event to more than one receiver
	 * or if none is found/expected. If a handler does not respond quickly and there are multiple subscribers, the event
	 * could deadlock waiting for a response. Use this feature where event propagation order is essential, and the time
	 * taken for this is not critical to system performance.
	 *
	 * @param event the event to send
	 * @param responseTopic the topic the response is expected to be sent on. all events sent with this method are
	 *                      accompanied with a "responseTopic" property in the payload. The event should be posted to
	 *                      the returned topic by any handler subscribed to the original topic.
	 * @param timeout the timeout to apply waiting for a response
	 * @return returns the response Event when returned, or <code>null</code> if the timeout is exceeded.
	 */
	public abstract IEvent sendOsgiEventSync(IEvent event, String responseTopic, long timeout);

	/**
	 * Using this method, the caller can subscribe to events of interest. If a topic ends in "/*" the subscriber
	 * will receive events if any of the sub topics is received.
	 * ABC/X/* may receive events posted to ABC/X/Y and ABC/X/Z.
	 * ABC/X/** will receive events posted to ABC/X/Y/D and ABC/X/Z/S.
	 *
	 * @param topics the topic with wild-cards as required, see above for explanation
	 * @param handler the handler which implements IEventHandler, must also implement hashcode and equals methods as
	 *           handlers are stored in a hashmap internally
	 */
	public abstract void subscribeOsgiEvent(String topics, IEventHandler handler);

	/**
	 * Unsubscribing a listener is done by providing the instance registered with the subscribe method.
	 * If the handler was previously subscribed to a wildcard topic, all instances subscribed to any matching topics
	 * will be unsubscribed.
	 */
	public abstract void unsubscribeOsgiEvent(IEventHandler handler);

	/**
	 * Register a notification with the notifications service which is used anywhere within FR that a notification is
	 * to be presented.
	 *
	 * Notifications have a time sensitive history and priority high notifications might persist for a long time,
	 * while low priority messages disappear quickly.
	 *
	 * The returned notification ID should be remembered if the creator of the notification needs to also cancel
	 * the notification.
	 *
	 * @param ruleName the category of notification
	 * @param message the message to display
	 * @param priority the priority, and hence duration the message will persist for
	 * @return the notification ID which should be held onto
	 */
	public abstract long registerNotification(String ruleName, String message, short priority);

	/**
	 * Always pass in a valid user Id, or null to denote all users.
	 */
	public abstract long registerNotification(String ruleName, String message, short priority, String userId);

	/**
	 * Remove a notification from the notifications service, ensure the correct notification ID is provided to this
	 * method.
	 *
	 * @param notificationId the notification id to cancel.
	 */
	public abstract void deregisterNotification(long notificationId);

	/**
	 * Responsible for sending out metric information. This can be both numeric and text.
	 * Numeric metrics are always recorded as Double, see
	 * {@link #postNumericAggregateMetric(String, float)} in order to post the raw value.
	 * If you are sending text metrics and want to be able to print charts of the data by the same name, i.e. the
	 * time series, then prefix the metric name with "mean_" to get an aggregate version of the metric. See the
	 * metrics explorer help for more information.
	 * Please Note, metrics with a prefix "base_" are reserved for FusionReactor and should not be written to.
	 */
	public abstract void postMetric(String label, Object value);

	/**
	 * Post a metric with a long value.
	 */
	public abstract void postNumericMetric(String label, long value);

	/**
	 * Post a metric with a float value.
	 */
	public abstract void postNumericMetric(String label, float value);

	/**
	 * Due to overloading issues, any call to Long and Float methods should be explicit. Post a metric with a long
	 * value.
	 */
	public abstract void postNumericMetricLong(String label, long value);

	/**
	 * Due to overloading issues, any call to Long and Float methods should be explicit. Post a metric with a float
	 * value.
	 */
	public abstract void postNumericMetricFloat(String label, float value);

	/**
	 * Post a metric with a long value to the specified aggregate from which a count, min, mean, standard
	 * deviation and max
	 * value will be recorded.
	 */
	public abstract void postNumericAggregateMetric(String label, long value);

	/**
	 * Post a metric with a float value to the specified aggregate from which a count, min, mean, standard
	 * deviation and max
	 * value will be recorded.
	 */
	public abstract void postNumericAggregateMetric(String label, float value);

	/**
	 * Post a metric with a float value to the specified aggregate from which a count, min, mean, standard
	 * deviation and max
	 * value will be recorded.
	 */
	public abstract void postNumericAggregateMetricFloat(String label, float value);

	/**
	 * Post a metric with a long value to the specified aggregate from which a count, min, mean, standard
	 * deviation and max
	 * value will be recorded.
	 */
	public abstract void postNumericAggregateMetricLong(String label, long value);

	/**
	 * Post several metrics in one hit, this may be more performant if you have a set of metrics to post. All metrics
	 * are posted to the queue immediately, and then 1 thread pops off the queue and processes each metric
	 * in turn.
	 *
	 * @param metrics a map of metric names to numeric values.
	 */
	public abstract void postNumericAggregateMetrics(Map<String, Number> metrics);

	/**
	 * Enables the sending of the specified custom consumer metric.
	 *
	 * The metrics ids of interest vary but will typically match the id of the metric to be sent as determined by
	 * the call to {@link #postNumericAggregateMetric(String, float)} or {@link #postNumericMetric(String, float)}.
	 *
	 * Histograms created for these metrics are created using the same histogram bounds as the internal
	 * metrics.
	 *
	 * For information regarding {@link #postNumericMetric(String, float)} metrics, the software needed
	 * to pick up and process the metrics will attain the value at the time of being processed.
	 *
	 * @param metricId the id of the metric that has been specified in a call to either
	 * {@link #postNumericAggregateMetric(String, float)} or {@link #postNumericMetric(String, float)}.
	 */
	public abstract void enableCloudMetric(String metricId);

	/**
	 * Obtains the current average value for the time series (min, max, standard deviation and mean) with the given
	 * id.
	 *
	 * For example, opening the time series explorer in any of the FusionReactor instances and creating a line chart
	 * for
	 * 'base_threads' will present the id required for use. You can use {@link #getSeriesSum(String)} and
	 * {@link #getSeriesCount(String)} to manually calculate mean and standard deviation values.
	 *
	 * Note that this functionality requires that the {@link #enableCloudMetric(String)} method was called
	 * for this id prior to the call to this method.
	 *
	 * @return the average value, or 0.
	 */
	public abstract double getSeriesAverage(String id);

	/**
	 * Obtains the current count of records processed so far from the time series with the given id. This is the same
	 * count that is used to calculate the mean for the id.
	 *
	 * For example, opening the time series explorer in any of the FusionReactor instances and creating a line chart
	 * for
	 * 'base_threads' will present the id required for use. You can use {@link #getSeriesSum(String)} and
	 * this count to manually calculate mean and standard deviation values.
	 *
	 * Note that this functionality requires that the {@link #enableCloudMetric(String)} method was called
	 * for this id prior to the call to this method.
	 *
	 * @return the count processed so far, or 0.
	 */
	public abstract double getSeriesCount(String id);

	/**
	 * Obtains the current sum of values processed so far from the time series with the given id. This is the same
	 * sum that is used to calculate the mean for the id.
	 *
	 * For example, opening the time series explorer in any of the FusionReactor instances and creating a line chart
	 * for
	 * 'base_threads' will present the id required for use. You can manually calculate mean and standard deviation
	 * values using the values obtained from this method.
	 *
	 * Note that this functionality requires that the {@link #enableCloudMetric(String)} method was called
	 * for this id prior to the call to this method.
	 *
	 * @return the sum of values processed so far, or 0.
	 */
	public abstract double getSeriesSum(String id);

	/**
	 * Obtain the Javascript boilerplate necessary to be included in the page of interest where -ID- should be
	 * replaced with the first (or unique) part of your application
	 */
	public abstract String getUemTrackingScript();


	/**
	 * Creates a new BaseTransaction with the given name. If there is an existing BaseTransaction, it will
	 * become the parent of the new BaseTransaction. Once child BaseTransaction's are complete they must be
	 * stopped in reverse, i.e. parent last.
	 *
	 * @param transactionName
	 *            the transaction name.
	 * @return the created BaseTransaction.
	 * @throws GateException
	 *             if the gate prevents the transaction being started.
	 * @throws IllegalArgumentException
	 *             if the transactionName parameter is null
	 */
	public abstract BaseTransaction createTransaction(String transactionName) throws GateException,
		IllegalArgumentException;

	/**
	 * Creates a new TrackedTransaction with the given name. If there is an existing TrackedTransaction, it
	 * will become the parent of the new TrackedTransaction. Once child TrackedTransaction's are complete
	 * they must be stopped in reverse, i.e. parent last.
	 *
	 * @param transactionName
	 *            the transaction name.
	 * @return the created TrackedTransaction.
	 * @throws GateException
	 *             if the gate prevents the transaction being started.
	 * @throws IllegalArgumentException
	 *             if the transactionName parameter is null
	 */
	public abstract TrackedTransaction createTrackedTransaction(String transactionName) throws GateException,
		IllegalArgumentException;


	/**
	 * Returns the current active BaseTransaction or null if none.
	 */
	public abstract BaseTransaction getActiveTransaction();

	/**
	 * Returns the current active master BaseTransaction or null if none.
	 */
	public abstract BaseTransaction getActiveMasterTransaction();

	/**
	 * Allows the name of a transaction to be amended once created. Note that the name of the Transaction
	 * is not used to identify, and the name on the transaction is then written back to the transaction after
	 * this method has been called.
	 *
	 * @param name the name of the transaction to set. Note that the name will be appended to the original name
	 *             meaning the complete name includes the original transaction name at the start
	 * @throws IllegalStateException thrown if the transaction has already closed.
	 * @throws IllegalArgumentException thrown if the name of the transaction is null or an empty string.
	 */
	public abstract void setTransactionName(final String name) throws IllegalStateException,
		IllegalArgumentException;

	/**
	 * Allows the application name of a transaction to be amended once created. Note that the name of
	 * the Transaction is not used to identify, and the application name on the transaction is then written back
	 * to the transaction after this method has been called.
	 *
	 * @param name the name of the transaction to set.
	 * @throws IllegalStateException thrown if the transaction has already closed.
	 * @throws IllegalArgumentException thrown if the name of the transaction is null or an empty string.
	 */
	public abstract void setTransactionApplicationName(final String name) throws IllegalStateException,
		IllegalArgumentException;

	/**
	 * Returns the size in bytes, of an object. The size is estimated based on the maximum of
	 * 32-bit or 64-bit JVM.
	 * 
	 * @param o
	 *            The object instance.
	 * @return The approximate size of the object in bytes.
	 */
	public abstract long getObjectSize(Object o) throws IllegalStateException;

	/**
	 * This sizer attempts to obtain the true allocated size of the extended objects.
	 * 
	 * <br>
	 * <b>Note:</b> This may not work on some VM's, see FusionReactor logs for problems.
	 * 
	 */
	public abstract long getDeepObjectSize(Object object) throws IllegalStateException;

	/**
	 * Obtain a reference to the FusionReactorVersion singleton.
	 *
	 * @return
	 *   the FusionReactorVersion, as IVersion
	 */
	public abstract IVersion getFRVersion();

	/**
	 * Registers a callback to the Probi interval poll. This call back is given a metricStore
	 * which can be used to post metric data. For more info {@link IProbiCallback.IMetricStore}.
	 * 
	 * The interval is a number of ms between calls to the callback.
	 * 
	 * Use the returned {@link IProbiCallback.ICallbackRegistration} to cancel the callback.
	 */
	public abstract IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long interval);

	/**
	 * Must be called before getInstance() can return anything; the map is held in a plain static
	 * field with no synchronization, so set it before other threads start reading it.
	 */
	public static void setSharedMap(Map map)
	{
		sharedMap = map;
	}

	/**
	 * Returns the same map reference that was set, or null if setSharedMap was never called.
	 */
	public static Map getSharedMap()
	{
		return sharedMap;
	}

	/**
	 * Raw Map shared with the host; only the "FRAPIImplFactory" key is read in this class.
	 */
	private static Map sharedMap;

}
