package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.metrics.MetricPackage;
import com.valbevan.fusionreactor.metrics.MetricsGenerationException;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

/**
 * Fetches the heartbeat (metrics with their history) of one monitored instance over and over, on a
 * thread of its own, and keeps the latest. Between fetches it waits the server's poll interval, or
 * the shared one.
 *
 * @see FederatedDataManager
 */
public class FederatedDataWorker implements Runnable {

	private final int serverId;
	private final String name;
	private final String url;
	private final String suffix;
	private final String password;
	private final long pollInterval;
	private final long pollTimeout;

	private volatile boolean running = false;
	private volatile boolean connecting = true;
	private volatile boolean connected = false;
	private volatile int pollStatus = FederatedDataManager.STATUS_CONNECTING;
	private volatile FederatedData latest;
	private Thread thread;

	/**
	 * @param serverId
	 *            the server's id
	 * @param name
	 *            the server's name, for the thread name and the log
	 * @param url
	 *            the base URL of the instance's web interface
	 * @param suffix
	 *            the command suffix of the instance, for example ".cfm"
	 * @param password
	 *            the instance's password, in plain text
	 * @param pollInterval
	 *            seconds between fetches; 0 or less for the shared interval
	 * @param pollTimeout
	 *            seconds a fetch may take; 0 or less for the shared timeout
	 */
	FederatedDataWorker(int serverId, String name, String url, String suffix, String password, long pollInterval,
			long pollTimeout) {
		this.serverId = serverId;
		this.name = name;
		this.url = url;
		this.suffix = suffix;
		this.password = password;
		this.pollInterval = pollInterval;
		this.pollTimeout = pollTimeout;
	}

	synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(this, "FusionReactor: Enterprise Dashboard Worker (" + name + ")");
		thread.setDaemon(true);
		thread.start();
	}

	synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * @return true until the first fetch has ended
	 */
	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * @return true when the latest fetch succeeded
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return the outcome of the latest fetch, one of the STATUS codes of
	 *         {@link FederatedDataManager}
	 */
	int getPollStatus() {
		return pollStatus;
	}

	/**
	 * @return the latest heartbeat, or null when no fetch has succeeded yet or the latest failed
	 */
	FederatedData getLatestData() {
		return latest;
	}

	int getServerId() {
		return serverId;
	}

	public void run() {
		while (running) {
			poll();
			long interval = pollInterval > 0 ? pollInterval : EDSharedConfig.instance().getPollInterval();
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException ie) {
				// stopped
			}
		}
	}

	private void poll() {
		long timeout = (pollTimeout > 0 ? pollTimeout : EDSharedConfig.instance().getTimeOut()) * 1000L;
		try {
			RemoteMetricsFactory factory = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(url, suffix, password,
					timeout);
			MetricPackage heartbeat = factory.generateWithHistory(true);
			if (heartbeat == null) {
				// the fetch timed out
				failed(FederatedDataManager.STATUS_TIMEOUT);
			} else {
				latest = new FederatedData(heartbeat.getMetrics(), heartbeat.getMetricHistoricalValues());
				pollStatus = FederatedDataManager.STATUS_OK;
				connected = true;
			}
		} catch (MalformedURLException mue) {
			FusionReactor.log("Enterprise Dashboard: the URL of " + name + " is not valid: " + url);
			failed(FederatedDataManager.STATUS_FAILED);
		} catch (MetricsGenerationException mge) {
			Throwable cause = mge.getCause();
			if (cause instanceof ConnectException) {
				failed(FederatedDataManager.STATUS_CONNECTION_FAILED);
			} else if (cause instanceof SocketTimeoutException) {
				failed(FederatedDataManager.STATUS_TIMEOUT);
			} else {
				failed(FederatedDataManager.STATUS_FAILED);
			}
		} catch (RuntimeException re) {
			FusionReactor.log("Enterprise Dashboard: fetching the metrics of " + name + " failed: " + re);
			failed(FederatedDataManager.STATUS_FAILED);
		} finally {
			connecting = false;
		}
	}

	private void failed(int status) {
		latest = null;
		connected = false;
		pollStatus = status;
	}
}
