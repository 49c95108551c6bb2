/*
 * Holds the configuration that arrives through OSGi events and asks for it until it comes.
 * getConfiguration returns a default configuration until a real one replaces it. registerListener
 * subscribes the shared instance to the required topic once FRAPI is initialized.
 * sendGetConfigurationEvent then asks for the configuration to be published. setup repeats these
 * calls for a bounded number of attempts, then hands the job to a daemon thread.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration holder
 */
public class Configuration {
	/**
	 * Shared instance that is subscribed as the event listener; the configuration it receives is
	 * read back through its getConfiguration.
	 */
	protected static BaseConfiguration configuration = new BaseConfiguration(true);
	private static boolean listernerRegistered = false;

	/**
	 * Until an event has delivered a configuration, callers get the default one, which reports
	 * isDefaultConfiguration() as true.
	 */
	public static BaseConfiguration getConfiguration() {
		if (configuration == null || configuration.getConfiguration() == null)
			return BaseConfiguration.getDefaultConfiguration();
		else
			return configuration.getConfiguration();
	}

	public static boolean registerListener() {
		if (!listernerRegistered) {
			if (FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
				// Register Listener
				try {
					// An IllegalArgumentException from the subscription is swallowed. The flag
					// below is still set, so registration is never attempted again.
					FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
				} catch (IllegalArgumentException iae) {
				}
				listernerRegistered = true;
			}
		}
		return listernerRegistered;
	}

	/**
	 * Asynchronously asks for the configuration to be sent on the required topic.
	 **/
	public static boolean sendGetConfigurationEvent() {
		// The payload names the topic the reply should be sent on. It must match the topic the
		// listener subscribed to.
		return FRAPI.getInstance().sendOsgiEventAsync(new IEvent() {
			public String getTopic() {
				return "FusionReactorGetConfigurationEvent";
			}

			public Map getPayload() {
				Map props = new HashMap();
				props.put("requiredTopic", BaseConfiguration.getRequiredTopic());
				return props;
			}
		});
	}

	/**
	 * setup waits for the configuration to arrive and, if it did not, starts a
	 * background thread that keeps asking for it
	 *
	 * @throws InterruptedException
	 */
	public static void setup() throws InterruptedException {
		try {
			// With the defaults this is at most 10 rounds with 200 ms of sleep after each failed
			// one, so about 2 seconds.
			int i = Integer.parseInt(System.getProperty("frfilterinitwaitattempts", "10"));
			while (Configuration.getConfiguration().isDefaultConfiguration() && i-- > 0) {
				if (registerListener()) {
					sendGetConfigurationEvent();
					// Yielding gives the event delivery a chance to run before the recheck.
					Thread.yield();
					if (!Configuration.getConfiguration().isDefaultConfiguration())
						return;
				}
				Thread.sleep(Long.parseLong(System.getProperty("frfilterinitwait", "200")));
			}
		} finally {
			// This runs after an early return or an InterruptedException as well. The thread
			// starts only while the default is still in use, and as a daemon it does not keep the
			// JVM alive.
			if ( Configuration.getConfiguration().isDefaultConfiguration()) {
				Thread rfclThread = new Thread(null, new RegisterFilterConfigurartionListener(), "FusionReactorRegisterFilterThread");
				rfclThread.setDaemon(true);
				rfclThread.start();
			}
		}
	}

	private static class RegisterFilterConfigurartionListener implements Runnable {
		public void run() {
			boolean reportedError = false;
			while (Configuration.getConfiguration().isDefaultConfiguration()) {
				if (registerListener()) {
					sendGetConfigurationEvent();
				}
				Thread.yield();
				try {
					Thread.sleep(Long.parseLong(System.getProperty("frfilterinitthreadwait", "1000")));
				} catch (Exception e) {
					// Only the first failure is printed. This includes a NumberFormatException
					// from the property, which is parsed again on every loop.
					if (!reportedError) {
						reportedError = true;
						e.printStackTrace();
					}
				}
			}
		}
	}
}
