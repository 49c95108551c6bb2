package com.valbevan.fusionreactor.api.impl;

import com.valbevan.fusionreactor.api.*;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.ConfigurationInvalidExceptionSurrogate;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;
import com.valbevan.fusionreactor.capi.event.Event;
import com.valbevan.fusionreactor.capi.event.IEvent;
import com.valbevan.fusionreactor.capi.event.IEventHandler;
import com.valbevan.fusionreactor.commands.FConfigure;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.config.ConfigurationInvalidException;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.api.ProbiCallbackRegistrationImpl;
import com.valbevan.fusionreactor.core.probe.HotSpotProbe;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.core.security.UserManager;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.marker.UserTraceMarker;
import com.valbevan.fusionreactor.metrics.LocalMetricsFactory;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notificationservice.NotificationManager;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.osgi.impl.OSGIHelper;
import com.valbevan.fusionreactor.plugin.IPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class FRAPIImpl extends FRAPI
{
	/**
	 * The String used as the source in the logging mechanism
	 */
	public final static String FRAPI_LOG_SOURCE = "frapi";
	//The string constants the logging mechanism refers to for a config key
	public final static String CK_FRAPI_LOG_SIZE = "frapi.logfile.size";
	public final static String CK_FRAPI_LOG_COUNT = "frapi.logfile.count";
	//This variable is used to synchronize when the kill() method is called.
	private static Object killLock = new Object();
	private static Map notifications = new HashMap();
	private static long nextNotificationId = 0;
	//Held while a metric series is looked up and created, so one id never gets two series.
	private static final Object seriesLock = new Object();

	/**
	 * This method lets a programmer send a custom trace to the running request. To use this, you must first retrieve the FRAPI object and then call the FRAPI.trace(String) method.
	 *
	 * @param traceString The String that you will send as the trace.
	 */
	public void trace(String traceString)
	{
		if (!isFusionReactorRunning())
			return;
		try
		{
			FusionRequest fr = FusionReactor.getRequestByThread(Thread.currentThread());
			BaseTransaction txn = getActiveMasterTransaction();
			if (fr != null && txn != null)
			{
				// The client address is resolved to an InetAddress for the marker; a lookup
				// failure is turned into an Error, not reported to the caller.
				new UserTraceMarker("FRAPI-UserTrace", traceString, "FRAPI", InetAddress.getByName(fr.getClientAddress()), txn);
			}
		}
		catch (UnknownHostException uhe)
		{
			// The UnknownHostException is wrapped in an Error because this method declares no
			// checked exceptions.
			throw new Error(uhe);
		}
	}

	/**
	 * This method checks to see if the instance of FusionReactor that you're calling from this method is running. It is meant to be checked in the following manner:
	 * <br><br><code>if (frapi.isFusionReactorRunning())<br>{<br>&nbsp;&nbsp;&nbsp;&nbsp;//do things<br>}</code>
	 */
	public boolean isFusionReactorRunning()
	{
		try
		{
			// Loading the core class by name lets the method return false, instead of failing,
			// when the core classes are absent.
			Class.forName("com.valbevan.fusionreactor.core.FusionReactor");
			return (FusionReactor.started);
		}
		catch (ClassNotFoundException cnfe)
		{
			return (false);
		}
	}

	/**
	 * This method marks the request running on the current thread to time out after the given number of seconds, by setting its Time of Death.
	 */
	public void setPageTimeout(int seconds)
	{
		if (!isFusionReactorRunning())
			return;
		FusionRequest fr = FusionReactor.getRequestByThread(Thread.currentThread());
		if (fr == null)
			return;
		// The timeout is measured from now; for example, 30 seconds gives a time of death of now +
		// 30000 ms. seconds * 1000 is int arithmetic, so values above about 2147483 seconds
		// overflow.
		fr.setTimeOfDeath(System.currentTimeMillis() + (seconds * 1000), seconds);
	}

	/**
	 * This method returns an array of objects representing running requests. Each element in the array is a FusionRequestSurrogateImpl object, which contains information about the running request, such as the URL currently being processed, the start time, or the query string. The objects in this array CANNOT be modified, only queried for information.
	 */
	public FusionRequestSurrogate[] getRunningRequests()
	{
		if (!isFusionReactorRunning())
			return new FusionRequestSurrogate[0];
		FusionRequestSurrogate[] returnArray;
		// The map is locked while it is sized and walked, so the array length matches the number
		// of entries and the iteration cannot be disturbed by concurrent puts or removes.
		synchronized (FusionReactor.requestMap)
		{
			returnArray = new FusionRequestSurrogate[FusionReactor.requestMap.size()];
			Iterator i = FusionReactor.requestMap.values().iterator();
			int j = 0;
			while (i.hasNext())
			{
				FusionRequest fr = (FusionRequest) i.next();
				returnArray[j] = new FusionRequestSurrogateImpl(fr);
				j++;
			}
		}
		return returnArray;
	}

	/**
	 * Returns a surrogate wrapping a copy of the current configuration. Changes to this object will <i>not</i> be reflected by the global configuration until it is applied via the {@link #setRunningConfiguration(ConfigurationSurrogate)} method.
	 */
	public ConfigurationSurrogate getRunningConfiguration()
	{
		// A clone is wrapped, so edits to the surrogate cannot touch the live configuration until
		// they are applied.
		return new ConfigurationSurrogateImpl((Configuration) FusionReactor.configuration.clone());
	}

	/**
	 * Sets the running configuration from the given surrogate.
	 */
	public void setRunningConfiguration(ConfigurationSurrogate cs) throws ConfigurationInvalidExceptionSurrogate, FileNotFoundException, IOException
	{
		try
		{
			// The same underlying configuration is passed as both the requested and the base
			// configuration, with no source file. The cast throws ClassCastException for any
			// ConfigurationSurrogate not created by this API.
			FConfigure.startNewConfiguration(((ConfigurationSurrogateImpl) cs).getUnderlyingConfiguration(),  /*The requested configuration to change to.*/
			null,  /*No source file.*/
			((ConfigurationSurrogateImpl) cs).getUnderlyingConfiguration(),  /*The base configuration.*/
			"FusionReactor (FRAPI: " + new Date().toString() + ")");
		}
		catch (ConfigurationInvalidException cie)
		{
			throw new ConfigurationInvalidExceptionSurrogate(cie);
		}
	}

	/**
	 * Sets the running configuration from the given surrogate.
	 *
	 * @param cs      Surrogate configuration to update the current state of FR with
	 * @param restart Passed on to FConfigure.startNewConfiguration to control restarting
	 */
	public void setRunningConfiguration(ConfigurationSurrogate cs, boolean restart) throws ConfigurationInvalidExceptionSurrogate, FileNotFoundException, IOException
	{
		try
		{
			FConfigure.startNewConfiguration(((ConfigurationSurrogateImpl) cs).getUnderlyingConfiguration(),  /*The requested configuration to change to.*/
			null,  /*No source file.*/
			((ConfigurationSurrogateImpl) cs).getUnderlyingConfiguration(),  /*The base configuration.*/
			"FusionReactor (FRAPI: " + new Date().toString() + ")", restart);
		}
		catch (ConfigurationInvalidException cie)
		{
			throw new ConfigurationInvalidExceptionSurrogate(cie);
		}
	}

	/**
	 * Sets the request capture target folder.
	 *
	 * @param fullPath The full path to the new capture target folder.
	 */
	public void setRequestCaptureFolder(String fullPath) throws ConfigurationInvalidExceptionSurrogate, FileNotFoundException, IOException
	{
		// This is a read-modify-apply cycle on a fresh clone; other settings are carried over
		// unchanged from the running configuration.
		ConfigurationSurrogate config = getRunningConfiguration();
		config.setValue("serializer.path", fullPath);
		setRunningConfiguration(config);
	}

	/**
	 * This method kills the running request identified by the given FusionRequest ID.
	 */
	public int kill(long fusionRequestId, String userTraceMarker)
	{
		// killLock makes the notified check and set atomic, so two concurrent kills of one request
		// cannot both stop it; the second one returns 1.
		synchronized (killLock)
		{
			// Keys in requestMap are the request id in decimal string form, e.g. id 42 is looked
			// up as "42".
			FusionRequest fr = (FusionRequest) (FusionReactor.requestMap.get(String.valueOf(fusionRequestId)));
			if (fr == null)
				return 0;
			// Return codes are 0 = not running, 1 = already being killed, 2 = killed;
			// explainKillStatus relies on these exact values.
			if (fr.hasBeenNotified())
				return 1;
			fr.setHasBeenNotified();
			Thread frThread = fr.getThread();
			// The marker goes to the transaction the request's thread runs, when there is one.
			ITransit transit = AgentImplementationHook.getTransit();
			BaseTransaction txn = (frThread == null || transit == null) ? null : transit.getActiveMasterTransaction(frThread);
			if ((userTraceMarker != null) && (!userTraceMarker.equals("")) && txn != null)
				new UserTraceMarker("FRAPI/Kill Trace", userTraceMarker, this, null, txn);
			// Thread.stop is used, so the request thread is ended asynchronously wherever it
			// currently is.
			if (frThread != null)
				frThread.stop();
			fr.lcSetStatus(6);
			try
			{
				// The request is finished explicitly because the stopped thread may never reach
				// its normal completion path.
				FusionReactor.finish(fr, null, true);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return 2;
	}

	/**
	 * This method returns a string representing the status of the kill attempt
	 */
	public String explainKillStatus(int killStatus)
	{
		switch (killStatus)
		{
		case 0:
			return ("This request is not running; it has possibly already completed.");
		case 1:
			return ("This request is already in the process of being killed.");
		case 2:
			return ("This request has been killed.");
		default:
			return ("Kill status " + killStatus + " is unknown.");
		}
	}

	/**
	 * This method returns the current memory usage.
	 */
	public long getUsedMemory()
	{
		return new MemoryProbe().getUsedMemory();
	}

	/**
	 * This method returns the total amount of memory available to the JVM.
	 */
	public long getTotalMemory()
	{
		return (new MemoryProbe().getMaxMemory());
	}

	/**
	 * This method returns the total amount of free memory available to the JVM.
	 */
	public long getFreeMemory()
	{
		return (new MemoryProbe().getTotalFree());
	}

	/**
	 * This method returns the current memory allocation.
	 */
	public long getAllocatedMemory()
	{
		return (new MemoryProbe().getTotalMemory());
	}

	/**
	 * This method returns the current CPU usage of the JVM process, or -1 if the metrics could not be generated.
	 */
	public short getCpuUsage()
	{
		try
		{
			Metrics metrics = LocalMetricsFactory.getInstance().generate(false);
			return metrics.getCPUProbe().getProcessCPUUsage();
		}
		catch (MetricsGenerationException e)
		{
			return -1;
		}
	}

	/**
	 * This method returns the time at which this instance of FusionReactor was started.
	 */
	public long getStartTime()
	{
		return FusionReactor.getStartedAt();
	}

	/**
	 * This method returns the time at which this instance of FusionReactor was started in string format.
	 */
	public String getStartTimeString()
	{
		return (FusionReactor.getStartedString());
	}

	/**
	 * This method returns the duration that this instance has been running in milliseconds.
	 */
	public long getUptime()
	{
		return (System.currentTimeMillis() - FusionReactor.getStartedAt());
	}

	/**
	 * This method returns true if request protection is enabled for this instance.
	 */
	public boolean isRequestProtectionActive()
	{
		// Each protection counts as active only when its configured limit is positive; a value of
		// zero or below means it is disabled.
		return (FusionReactor.cpRequestLimit > 0);
	}

	/**
	 * This method returns true if memory protection is enabled on this instance.
	 */
	public boolean isMemoryProtectionActive()
	{
		return (FusionReactor.cpFreeMemory > 0);
	}

	/**
	 * This method returns true if timeout protection is enabled on this instance.
	 */
	public boolean isTimeoutProtectionActive()
	{
		return (FusionReactor.cpRequestTimeout > 0);
	}

	/**
	 * This method returns the int version of the latest logfile format created by this instance.
	 */
	public int getLogFileVersion()
	{
		// This throws NumberFormatException if logFileVersion is not a plain decimal integer.
		return Integer.parseInt(FusionReactor.logFileVersion);
	}

	/**
	 * This method retrieves the surrogate for the request identified by id, looking first among the running requests and then among the finished ones.
	 *
	 * @param id The FusionRequest ID of the requested request.
	 * @return The surrogate for the given request, or null if the request was not found.
	 */
	public FusionRequestSurrogate getRequest(long id)
	{
		FusionRequest fr;
		synchronized (FusionReactor.requestMap)
		{
			// Running requests are checked first, under the map lock; finished requests are
			// searched only when the id is not running.
			fr = (FusionRequest) (FusionReactor.requestMap.get(Long.toString(id)));
		}
		if (fr != null)
			return new FusionRequestSurrogateImpl(fr);
		fr = FusionReactor.finishedRequests.find(id);
		if (fr != null)
			return new FusionRequestSurrogateImpl(fr);
		return null;
	}

	/**
	 * Adds a line to the given log file specified by filename.
	 *
	 * @param filename The full path to the requested logfile
	 * @param type     Some string attached to a log entry to indicate its type
	 * @param text     The string actually written to the log file
	 */
	public void log(String filename, String type, String text)
	{
		LogHandler.log(filename, type, text, FRAPI_LOG_SOURCE);
	}

	/**
	 * Adds a line to the given log file specified by filename, without a type.
	 *
	 * @param filename The full path to the requested logfile
	 * @param text     The string actually written to the log file
	 */
	public void log(String filename, String text)
	{
		log(filename, null, text);
	}

	/**
	 * Sets a VM option
	 *
	 * @param name  The VM option to change
	 * @param value New value of the VM option
	 */
	public void setVMOption(String name, String value)
	{
		try
		{
			HotSpotProbe.setVMOption(name, value);
		}
		catch (MalformedObjectNameException e)
		{
			e.printStackTrace();
		}
		catch (InstanceNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		catch (MBeanException e)
		{
			e.printStackTrace();
		}
		catch (ReflectionException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Get The time FusionReactor was started. Time given in milliseconds
	 */
	@Override
	public long getStartedAt()
	{
		return FusionReactor.getStartedAt();
	}

	/**
	 * Asks the Scheduler to rotate the logs.
	 */
	@Override
	public void rotateLogs()
	{
		Scheduler.instance().rotateNow();
	}

	public void registerPlugin(IPlugin plugin)
	{
		//TODO: implement
	}

	public Scheduler getScheduler()
	{
		return Scheduler.instance();
	}

	@Override
	public long getProbeInterval()
	{
		// The default is 1000 when probe.interval is not set.
		return FusionReactor.configuration.getIntValue("probe.interval", ConfigurationDefaults.PROBE_INTERVAL);
	}

	@Override
	public File getCurrentLogFolder()
	{
		return new File(FusionReactor.configuration.getStringValue("logpath"));
	}

	@Override
	public long getNextRotationTime()
	{
		// This returns -1 as a sentinel when the scheduler task is not in a usable state.
		return getScheduler().isTaskOk() ? getScheduler().getNextRotationDate().getTime() : -1;
	}

	@Override
	public String getUserCookieName()
	{
		return FusionReactor.getCookieName();
	}

	@Override
	public String getUserCookieValue(String name, String role)
	{
		return UserManager.generateAuthenticationCookie(role);
	}

	@Override
	public boolean isInitialized()
	{
		return FusionReactorCoreFilter.initialized;
	}

	@Override
	public boolean wasShutdownCleanly()
	{
		return Scheduler.instance().wasCleanShutdown();
	}

	@Override
	public File getLogfile(String name)
	{
		return LogHandler.getLogfile(name);
	}

	/**
	 * Delete the current log with the specified name
	 *
	 * @param name Name of the log to delete
	 * @return true or false if file was deleted
	 */
	@Override
	public boolean deleteLog(String name)
	{
		return LogHandler.deleteLog(name);
	}

	/**
	 * Asynchronous method for sending platform events.
	 *
	 * @param event
	 * @return Returns true if the event was sent correctly, otherwise returns false;
	 */
	@Override
	public boolean sendOsgiEventAsync(IEvent event)
	{
		return OSGIHelper.instance().sendOsgiEventAsync(event);
	}

	/**
	 * Synchronous method for sending platform events.
	 *
	 * @param event
	 * @param replyTopic
	 * @param timeout
	 * @return Returns the reply event.
	 */
	@Override
	public IEvent sendOsgiEventSync(IEvent event, String replyTopic, long timeout)
	{
		return OSGIHelper.instance().sendOsgiEventSync(event, replyTopic, timeout);
	}

	/**
	 * Method for subscribing to platform events on a topic.
	 *
	 * @param topic
	 * @param handler
	 */
	@Override
	public void subscribeOsgiEvent(String topic, IEventHandler handler)
	{
		OSGIHelper.instance().subscribeOsgiEvent(topic, handler);
	}

	@Override
	public void unsubscribeOsgiEvent(IEventHandler handler)
	{
		OSGIHelper.instance().unsubscribeOsgiEvent(handler);
	}

	/**
	 * Registers a notification to FR.
	 *
	 * @param title    The notification's headline.
	 * @param message  The notification's message
	 * @param severity The severity of the notification
	 * @return A unique ID for the registered notification.
	 */
	@Override
	public long registerNotification(String title, String message, short severity)
	{
		return registerNotification(title, message, severity, "FRAPI");
	}

	/**
	 * Registers a notification to FR.
	 *
	 * @param title    The notification's headline.
	 * @param message  The notification's message
	 * @param severity The severity of the notification
	 * @param origin   The origin of the notification, for grouping in FR itself
	 * @return A unique ID for the registered notification.
	 */
	@Override
	public long registerNotification(String title, String message, short severity, final String origin)
	{
		synchronized (notifications)
		{
			long id = nextNotificationId;
			// Ids wrap to 0 after Long.MAX_VALUE rather than becoming negative. The counter is
			// only changed inside the notifications lock, so ids stay unique while fewer than 2^63
			// are registered.
			nextNotificationId = nextNotificationId == Long.MAX_VALUE ? 0 : nextNotificationId + 1;
			INotification notification = new DefaultNotification(title, message, severity, true, new INotificationSource()
					{
						@Override
						public String getName()
						{
							return origin;
						}

						@Override
						public String getID()
						{
							// Every FRAPI notification reports this same fixed source ID; only the
							// name differs by origin.
							return "30f318f0-3c4a-11e1-b86c-0800200c9a66";
						}
					});
			// The id-to-notification map is kept so that deregisterNotification can find the
			// object that was handed to the NotificationManager.
			notifications.put(new Long(id), notification);
			NotificationManager.instance().registerNotification(notification);
			return id;
		}
	}

	/**
	 * Deregisters a notification in FR.
	 *
	 * @param id Notification ID
	 */
	@Override
	public void deregisterNotification(long id)
	{
		synchronized (notifications)
		{
			// Unknown ids, or ids that were already removed, are ignored.
			INotification notification = (INotification) notifications.remove(new Long(id));
			if (notification != null)
			{
				NotificationManager.instance().deregisterNotification(notification);
			}
		}
	}

	/**
	 * Traces the string form of the object, as {@link #trace(String)} does.
	 */
	@Override
	public void trace(Object object)
	{
		trace(String.valueOf(object));
	}

	/**
	 * This method returns surrogates of the requests kept in the history of finished requests, oldest first.
	 */
	@Override
	public FusionRequestSurrogate[] getRecentRequests()
	{
		if (!isFusionReactorRunning())
			return new FusionRequestSurrogate[0];
		FusionRequest[] finished;
		synchronized (FusionReactor.finishedRequests)
		{
			finished = FusionReactor.finishedRequests.toArray();
		}
		FusionRequestSurrogate[] returnArray = new FusionRequestSurrogate[finished.length];
		for (int i = 0; i < finished.length; i++)
			returnArray[i] = new FusionRequestSurrogateImpl(finished[i]);
		return returnArray;
	}

	/**
	 * The folder the logs are written to, as {@link #getCurrentLogFolder()}.
	 */
	@Override
	public File getCurrentLogDirectory()
	{
		return getCurrentLogFolder();
	}

	/**
	 * Posts the value into the Metro series of the given id. Numbers are recorded as Double, other values as they are.
	 */
	@Override
	public void postMetric(String label, Object value)
	{
		postToSeries(label, (value instanceof Number) ? new Double(((Number) value).doubleValue()) : value, false);
	}

	@Override
	public void postNumericMetric(String label, long value)
	{
		postToSeries(label, new Long(value), false);
	}

	@Override
	public void postNumericMetric(String label, float value)
	{
		postToSeries(label, new Float(value), false);
	}

	@Override
	public void postNumericMetricLong(String label, long value)
	{
		postNumericMetric(label, value);
	}

	@Override
	public void postNumericMetricFloat(String label, float value)
	{
		postNumericMetric(label, value);
	}

	/**
	 * Posts the value into the Metro series of the given id, which also keeps per-period aggregates (count, min, mean,
	 * max) of its values.
	 */
	@Override
	public void postNumericAggregateMetric(String label, long value)
	{
		postToSeries(label, new Long(value), true);
	}

	@Override
	public void postNumericAggregateMetric(String label, float value)
	{
		postToSeries(label, new Float(value), true);
	}

	@Override
	public void postNumericAggregateMetricFloat(String label, float value)
	{
		postNumericAggregateMetric(label, value);
	}

	@Override
	public void postNumericAggregateMetricLong(String label, long value)
	{
		postNumericAggregateMetric(label, value);
	}

	/**
	 * Posts each value of the map, as {@link #postNumericAggregateMetric(String, float)} does, under its key.
	 */
	@Override
	public void postNumericAggregateMetrics(Map<String, Number> metrics)
	{
		for (Map.Entry<String, Number> metric : metrics.entrySet())
		{
			if (metric.getValue() != null)
				postToSeries(metric.getKey(), metric.getValue(), true);
		}
	}

	/**
	 * Asks the cloud metrics tracker, through the event topic it listens on, to send the series of the given id.
	 */
	@Override
	public void enableCloudMetric(String metricId)
	{
		Map payload = new HashMap();
		payload.put("SERIES_ID", metricId);
		sendOsgiEventAsync(new Event("SERIES_SEND_TO_CLOUD_EVENT_TOPIC", payload));
	}

	@Override
	public double getSeriesAverage(String id)
	{
		AggregatePackage metrics = getSeriesMetrics(id);
		if (metrics == null)
			return 0;
		synchronized (metrics)
		{
			return metrics.getMean();
		}
	}

	@Override
	public double getSeriesCount(String id)
	{
		AggregatePackage metrics = getSeriesMetrics(id);
		if (metrics == null)
			return 0;
		synchronized (metrics)
		{
			return metrics.getCount();
		}
	}

	@Override
	public double getSeriesSum(String id)
	{
		AggregatePackage metrics = getSeriesMetrics(id);
		if (metrics == null)
			return 0;
		synchronized (metrics)
		{
			return metrics.getSum();
		}
	}

	/**
	 * The script element that loads the User Experience Monitoring script from the UEM address of the application,
	 * "/-ID-/fusionreactor/UEMJS" followed by the configured end point (".cfm" by default).
	 */
	@Override
	public String getUemTrackingScript()
	{
		return "<script type=\"text/javascript\" src=\"/-ID-/fusionreactor/UEMJS"
				+ FusionReactor.configuration.getStringValue("uem.end_point", ".cfm") + "\"></script>";
	}

	@Override
	public BaseTransaction createTransaction(String transactionName) throws GateException, IllegalArgumentException
	{
		if (transactionName == null)
			throw new IllegalArgumentException("The transaction name must not be null.");
		return new BaseTransaction(transactionName);
	}

	@Override
	public TrackedTransaction createTrackedTransaction(String transactionName) throws GateException, IllegalArgumentException
	{
		if (transactionName == null)
			throw new IllegalArgumentException("The transaction name must not be null.");
		return new TrackedTransaction(transactionName);
	}

	@Override
	public BaseTransaction getActiveTransaction()
	{
		ITransit transit = AgentImplementationHook.getTransit();
		return transit == null ? null : transit.getActiveTransaction();
	}

	@Override
	public BaseTransaction getActiveMasterTransaction()
	{
		ITransit transit = AgentImplementationHook.getTransit();
		return transit == null ? null : transit.getActiveMasterTransaction();
	}

	/**
	 * Names the active transaction of this thread, with the name source API.
	 */
	@Override
	public void setTransactionName(final String name) throws IllegalStateException, IllegalArgumentException
	{
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("The transaction name must not be null or empty.");
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null)
			throw new IllegalStateException("There is no active transaction.");
		transit.getTransactionNamingService().setTransactionName(name, TransactionName.Source.API);
	}

	/**
	 * Sets the application name of the active transaction of this thread, with the name source API.
	 */
	@Override
	public void setTransactionApplicationName(final String name) throws IllegalStateException, IllegalArgumentException
	{
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("The application name must not be null or empty.");
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null)
			throw new IllegalStateException("There is no active transaction.");
		transit.getApplicationNamingService().setApplicationName(name, ApplicationName.Source.API);
	}

	@Override
	public long getObjectSize(Object o) throws IllegalStateException
	{
		IInstrumentationProvider provider = OsgiServiceFinder.find(IInstrumentationProvider.class);
		Instrumentation instrumentation = (provider == null) ? null : provider.getInstrumentation();
		if (instrumentation == null)
			throw new IllegalStateException("Java Instrumentation is not available");
		return instrumentation.getObjectSize(o);
	}

	@Override
	public long getDeepObjectSize(Object object) throws IllegalStateException
	{
		IInstrumentationProvider provider = OsgiServiceFinder.find(IInstrumentationProvider.class);
		if (provider == null)
			throw new IllegalStateException("Java Instrumentation is not available");
		return provider.getDeepObjectSize(object);
	}

	/**
	 * The version the framework host registered, or null when there is none.
	 */
	@Override
	public IVersion getFRVersion()
	{
		return OsgiServiceFinder.find(IVersion.class);
	}

	/**
	 * Registers the callback as a sampler of the Probi engine, run at most once per interval.
	 */
	@Override
	public IProbiCallback.ICallbackRegistration registerCallback(IProbiCallback callback, long interval)
	{
		return new ProbiCallbackRegistrationImpl(callback, interval, FusionReactor.bundleContext);
	}

	/**
	 * Posts a value, timestamped now, into the Metro series of the given id. The series is created on first use: a
	 * NumericSeries for a number, else a Series.
	 *
	 * @param aggregate true to have the series keep per-period aggregates of its values
	 */
	private static void postToSeries(String id, Object value, boolean aggregate)
	{
		Series series;
		synchronized (seriesLock)
		{
			series = Metro.instance().getSeries(id);
			if (series == null)
				series = (value instanceof Number) ? new NumericSeries(id, id, id, "", "") : new Series(id, id, id, "", "");
		}
		if (aggregate && !series.areNumericsActive())
			series.enableNumericAggregators();
		series.post(new Metric(value, System.currentTimeMillis()));
	}

	/**
	 * @return the running aggregate of the series of the given id, or null when there is no such series
	 */
	private static AggregatePackage getSeriesMetrics(String id)
	{
		Series series = Metro.instance().getSeries(id);
		return series == null ? null : series.getMetrics();
	}
}
//End of class FRAPIImpl
