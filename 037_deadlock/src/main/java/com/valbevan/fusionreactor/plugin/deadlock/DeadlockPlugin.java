/*
 * OSGi component that periodically scans the JVM for deadlocked threads and feeds the results to
 * deadlock tracking. On activation, when thread contention monitoring is supported, it schedules
 * poll on the injected scheduler and keeps the task so deactivation can cancel it. Each poll asks
 * the thread MXBean for deadlocked ids and passes them to deadlockLogEntry. On the first non-null
 * result, deadlockLogEntry builds the DeadLockSystem with its logging and notification observers;
 * later results are compared against it. init stores the platform used for logging.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({ IUxTocContributor.class, IPlugin.class, IPluginService.class, IUxTocContributor.class })
public class DeadlockPlugin implements IPlugin, IPluginService, IUxTocContributor
{

	public static SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static INotification notification;
	private DeadLockSystem deadLockSystem;
	private DeadLockObserver notificationSubject;
	private DeadLockObserver logSubject;

	// Injected by the component runtime through bindScheduler and must be present before activate
	// schedules the poll.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IScheduler		scheduler;
	private IScheduledTask		task;

	@Activate
	protected void activate(ComponentContext componentContext)
	{
		if (isSupported())
		{
			task = scheduler.scheduleWithFixedDelay(new Runnable()
			{
				@Override
				public void run()
				{
					poll();
				}
			}, 10000, 10000);
		}

	}

	@Deactivate
	protected void deactivate(ComponentContext componentContext)
	{
		// task stays null when activate found monitoring unsupported, so there is nothing to
		// cancel.
		if (task != null)
		{
			task.cancel();
		}
	}

	public DeadlockPlugin()
	{
	}

	public static int getLogFileVersion()
	{
		return IDefaults.logFileVersion;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#isConfigurable()
	 */
	public boolean isConfigurable()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#getUxPluginConfigurationElements()
	 */
	public List getUxPluginConfigurationElements()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#configure(java.util.Map)
	 */
	public List configure(Map configuredElements)
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#init(com.valbevan.fusionreactor.plugin.IPluginPlatform)
	 */
	public void init(IPluginPlatform platform)
	{
		this.platform = platform;
		if (!isSupported())
		{
			platform.log(Level.INFO, "This plugin is only supported on Java 1.5 and above.");
		}
		else
		{
			platform.log(Level.INFO, "Starting up.");
		}

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#destroy()
	 */
	public void destroy()
	{
		if (platform != null)
		{
			platform.log(Level.INFO, "Shutting down.");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.valbevan.fusionreactor.plugin.IPlugin#poll()
	 */
	public void poll()
	{
		if (isSupported())
		{
			try
			{
				// Scanning only runs while contention monitoring is enabled; otherwise the poll
				// does nothing and tracked deadlocks keep their state.
				if (ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled())
				{
					deadlockLogEntry(ManagementFactory.getThreadMXBean()
							.findDeadlockedThreads());
				}

			}
			catch (Throwable t)
			{
				// findDeadlockedThreads also covers ownable synchronizers and may throw
				// UnsupportedOperationException where the JVM can't monitor them; this retry uses
				// the monitor-only scan instead.
				try
				{
					if (ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled())
					{
						deadlockLogEntry(ManagementFactory.getThreadMXBean()
								.findMonitorDeadlockedThreads());
					}

				}
				catch (Throwable e2)
				{
					platform.log(Level.SEVERE, "Error checking deadlocks", e2);
				}
			}
		}
	}

	private void deadlockLogEntry(long[] deadlocks)
	{

		// A null result from the MXBean means no threads are deadlocked: nothing is created, and
		// deadlocks tracked so far have all gone.
		if (deadlocks == null)
		{
			if (deadLockSystem != null)
			{
				deadLockSystem.updateDeadlocks(new long[0]);
			}
			return;
		}
		// The tracking system and its two observers are only built once a scan returns deadlocked
		// ids, and are then reused for every later poll.
		if (deadLockSystem == null)
		{
			this.deadLockSystem = new DeadLockSystem();

			this.logSubject = new LoggingSystem(deadLockSystem);

			this.notificationSubject = new NotificationSystem(deadLockSystem, platform);

			deadLockSystem.setDeadLockList(deadlocks);
		}
		else
		{
			deadLockSystem.updateDeadlocks(deadlocks);
		}
	}

	// Any failure reaching the MXBean is treated as unsupported, which keeps activate, init and
	// poll from touching it.
	public static boolean isSupported()
	{
		try
		{
			return ManagementFactory.getThreadMXBean().isThreadContentionMonitoringSupported();
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public IPlugin getPlugin()
	{
		return this;
	}

	public List<TOCElement> getTocContributions()
	{
		return Collections.emptyList();
	}

	private IPluginPlatform platform = null;

	protected void bindScheduler(IScheduler scheduler)
	{
		this.scheduler = scheduler;
	}

	protected void unbindScheduler(IScheduler scheduler)
	{
		// Clears the field only when the unbound service is the one held, so an unbind arriving
		// after a rebind to a new instance keeps the new one.
		if (this.scheduler == scheduler)
		{
			this.scheduler = null;
		}
	}

}
