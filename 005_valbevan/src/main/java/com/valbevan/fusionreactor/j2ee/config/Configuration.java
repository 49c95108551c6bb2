/*
 * Owns the one BaseConfiguration that receives configuration events, and hands out its latest
 * snapshot, or the shared default until a snapshot exists. setup polls a bounded number of times:
 * it registers the handler for the configuration topic, then requests the configuration by event.
 * If no snapshot has arrived by then, it leaves a daemon thread polling. Waits and attempt counts
 * come from system properties.
 */
package com.valbevan.fusionreactor.j2ee.config;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

public class Configuration {


	/**
	 * This instance receives the events; callers get its snapshots, never this object.
	 */
	private static BaseConfiguration configuration = new BaseConfiguration(true);
	private static boolean listernerRegistered = false;
	
	public static BaseConfiguration getConfiguration() {
		if(configuration != null && configuration.getConfiguration() != null) {
			return configuration.getConfiguration();
		} else {
			return BaseConfiguration.getDefaultConfiguration();
		}
	}
	
	public static boolean registerListener() {
		// Returns false while the API is absent or not initialized, so a later call retries. After
		// one attempt the flag is set even if subscribing threw IllegalArgumentException, so
		// subscribing is not tried again.
		if(!listernerRegistered && FRAPI.getInstance() != null && FRAPI.getInstance().isInitialized()) {
			try {
				FRAPI.getInstance().subscribeOsgiEvent(BaseConfiguration.getRequiredTopic(), configuration);
			} catch (IllegalArgumentException iae) {
			}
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
			// Runs up to frfilterinitwaitattempts rounds (default 10), sleeping frfilterinitwait
			// ms (default 200) between them, and stops early once a snapshot exists.
			while (getConfiguration().isDefaultConfiguration() && i-- > 0) {
				if (registerListener()) {
					sendGetConfigurationEvent();
					Thread.yield();
					if (!getConfiguration().isDefaultConfiguration()) {
						return;
					}
				}
	
				Thread.sleep(Long.parseLong(System.getProperty("frfilterinitwait", "200")));
			}
	
		} finally {
	
			// Also runs when the loop ends by return or by exception, so a still-missing snapshot
			// leaves a background poller running.
			if (getConfiguration().isDefaultConfiguration()) {
				Thread rfclThread = new Thread(null, new RegisterFilterConfigurartionListener(), "FusionReactorRegisterFilterThread");
				rfclThread.setDaemon(true);
				rfclThread.start();
			}
	
		}
	}
	
	private static class RegisterFilterConfigurartionListener implements Runnable {
		
		public void run() {
			boolean reportedError = false;
			// Polls every frfilterinitthreadwait ms (default 1000) until a snapshot exists,
			// printing only the first sleep failure.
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
