/*
 * Holds a shared configuration object and, at startup, polls until getConfiguration stops
 * reporting the default. Each pass subscribes that object once, after FRAPI is initialized, to the
 * required topic. It then sends an asynchronous event naming that same topic. With default
 * properties setup makes up to 10 passes, 200 ms apart, about 2 seconds. If the configuration is
 * still the default afterwards, a daemon thread keeps retrying every second.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
	protected static BaseConfiguration configuration = new BaseConfiguration(true);
	private static boolean listernerRegistered = false;

	public static BaseConfiguration getConfiguration() {
		// Falls back to the default whenever the held object or its inner configuration is null.
		if (configuration == null || configuration.getConfiguration() == null) {
			return BaseConfiguration.getDefaultConfiguration();
		}
		return configuration.getConfiguration();
	}

	public static boolean registerListener() {
		if (!listernerRegistered && FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
			try {
				FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
			} catch (IllegalArgumentException e) {
			}
			// Set even when subscribing throws IllegalArgumentException, so the subscription is
			// attempted at most once.
			listernerRegistered = true;
		}
		return listernerRegistered;
	}

	public static boolean sendGetConfigurationEvent() {
		return FRAPI.getInstance().sendOsgiEventAsync(new IEvent() {
			@Override
			public String getTopic() {
				return "FusionReactorGetConfigurationEvent";
			}

			@Override
			public Map getPayload() {
				Map props = new HashMap();
				props.put("requiredTopic", BaseConfiguration.getRequiredTopic());
				return props;
			}
		});
	}

	public static void setup() throws InterruptedException {
		try {
			int i = Integer.parseInt(System.getProperty("frfilterinitwaitattempts", "10"));
			while (getConfiguration().isDefaultConfiguration() && i-- > 0) {
				if (registerListener()) {
					sendGetConfigurationEvent();
					Thread.yield();
					if (!getConfiguration().isDefaultConfiguration()) {
						break;
					}
				}
				Thread.sleep(Long.parseLong(System.getProperty("frfilterinitwait", "200")));
			}
		} finally {
			// Also runs when sleep is interrupted or a property fails to parse, so the background
			// thread still starts.
			if (getConfiguration().isDefaultConfiguration()) {
				Thread rfclThread = new Thread(null, new RegisterFilterConfigurartionListener(), "FusionReactorRegisterFilterThread");
				rfclThread.setDaemon(true);
				rfclThread.start();
			}
		}
	}

	private static class RegisterFilterConfigurartionListener implements Runnable {

		@Override
		public void run() {
			boolean reportedError = false;
			while (getConfiguration().isDefaultConfiguration()) {
				if (registerListener()) {
					sendGetConfigurationEvent();
				}
				Thread.yield();
				try {
					Thread.sleep(Long.parseLong(System.getProperty("frfilterinitthreadwait", "1000")));
				} catch (Exception e) {
					if (!reportedError) {
						reportedError = true;
						e.printStackTrace();
					}
				}
			}
		}
	}
}
