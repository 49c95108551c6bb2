package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * The Enterprise Dashboard settings shared by all monitored instances: how often each instance's
 * metrics (its heartbeat) are fetched and how long a fetch may take. Values are read from the
 * configuration on each call, so changes apply to the next fetch.
 */
public class EDSharedConfig {

	/** Seconds between heartbeat fetches when "remoting.server.poll_interval" is not set. */
	public static final long DEFAULT_POLL_INTERVAL = 5L;

	/** Seconds a heartbeat fetch may take when "remoting.server.poll_timeout" is not set. */
	public static final long DEFAULT_TIMEOUT = 25L;

	private static final EDSharedConfig instance = new EDSharedConfig();

	private EDSharedConfig() {
	}

	public static EDSharedConfig instance() {
		return instance;
	}

	/**
	 * @return the heartbeat timeout in seconds ("remoting.server.poll_timeout")
	 */
	public long getTimeOut() {
		return positive("remoting.server.poll_timeout", DEFAULT_TIMEOUT);
	}

	/**
	 * @return the seconds between heartbeat fetches ("remoting.server.poll_interval")
	 */
	public long getPollInterval() {
		return positive("remoting.server.poll_interval", DEFAULT_POLL_INTERVAL);
	}

	private static long positive(String key, long defaultValue) {
		if (FusionReactor.configuration == null) {
			return defaultValue;
		}
		long value = FusionReactor.configuration.getLongValue(key, defaultValue);
		return value > 0 ? value : defaultValue;
	}
}
