package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.commands.ec.Server;
import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a {@link FederatedDataWorker} fetching the heartbeat of each monitored instance of the
 * Enterprise Dashboard: one for every configured server ("remoting.server.count" entries
 * "remoting.server.N.id", ".name", ".url", ".suffix", ".password", ".online", ".poll_interval",
 * ".poll_timeout") that is online. Workers are found by server id.
 * <p>
 * Poll status codes, as shown on the dashboard:
 * <ul>
 * <li>{@link #STATUS_OK} 0: the latest fetch succeeded;</li>
 * <li>{@link #STATUS_CONNECTED} 1: connected, the metrics decide the server's state;</li>
 * <li>{@link #STATUS_CONNECTION_FAILED} 2: the instance could not be reached;</li>
 * <li>{@link #STATUS_TIMEOUT} 3: the fetch took longer than the timeout;</li>
 * <li>{@link #STATUS_WAITING} 4: waiting for the next fetch;</li>
 * <li>{@link #STATUS_FAILED} 5: the fetch failed;</li>
 * <li>{@link #STATUS_NOT_POLLED} 6: the server is not being fetched (offline or unknown);</li>
 * <li>{@link #STATUS_CONNECTING} 8: the first fetch has not ended yet.</li>
 * </ul>
 */
public class FederatedDataManager {

	public static final int STATUS_OK = 0;
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_CONNECTION_FAILED = 2;
	public static final int STATUS_TIMEOUT = 3;
	public static final int STATUS_WAITING = 4;
	public static final int STATUS_FAILED = 5;
	public static final int STATUS_NOT_POLLED = 6;
	public static final int STATUS_CONNECTING = 8;

	/** The workers by server id. */
	private final Map<Integer, FederatedDataWorker> workers = new HashMap<Integer, FederatedDataWorker>();

	/**
	 * Starts a worker for every configured server that is online.
	 */
	public synchronized void init() {
		int count = FusionReactor.configuration.getIntValue("remoting.server.count", 0);
		for (int i = 0; i < count; i++) {
			String prefix = "remoting.server." + i + ".";
			if (!Boolean.valueOf(FusionReactor.configuration.getStringValue(prefix + "online", "true")).booleanValue()) {
				continue;
			}
			start(i, FusionReactor.configuration.getStringValue(prefix + "id", ""),
					FusionReactor.configuration.getStringValue(prefix + "name", ""),
					FusionReactor.configuration.getStringValue(prefix + "url", ""),
					FusionReactor.configuration.getStringValue(prefix + "suffix", ".cfm"),
					FusionReactor.configuration.getStringValue(prefix + "password", ""),
					FusionReactor.configuration.getStringValue(prefix + "poll_interval", "0"),
					FusionReactor.configuration.getStringValue(prefix + "poll_timeout", "0"));
		}
	}

	/**
	 * Stops all workers.
	 */
	public synchronized void shutdown() {
		for (Iterator<FederatedDataWorker> i = workers.values().iterator(); i.hasNext();) {
			i.next().stop();
			i.remove();
		}
	}

	/**
	 * Starts or stops the worker of one server after it was switched on or off line.
	 *
	 * @param index
	 *            the position N of the server's "remoting.server.N" entries
	 * @param newStatus
	 *            "ONLINE" to start fetching; anything else stops it
	 * @param config
	 *            the configuration that holds the change
	 */
	public synchronized void notifyLineStateChange(int index, String newStatus, Configuration config) {
		String prefix = "remoting.server." + index + ".";
		String id = config.getStringValue(prefix + "id", "");
		Integer serverId = parseId(id);
		if (serverId == null) {
			return;
		}
		FederatedDataWorker worker = workers.remove(serverId);
		if (worker != null) {
			worker.stop();
		}
		if ("ONLINE".equals(newStatus)) {
			start(index, id, config.getStringValue(prefix + "name", ""), config.getStringValue(prefix + "url", ""),
					config.getStringValue(prefix + "suffix", ".cfm"), config.getStringValue(prefix + "password", ""),
					config.getStringValue(prefix + "poll_interval", "0"), config.getStringValue(prefix + "poll_timeout", "0"));
		}
	}

	/**
	 * @return the latest heartbeat of the server, or null when there is none
	 */
	public synchronized FederatedData getLatestFederatedData(Server server) {
		return getLatestFederatedData(server.getId());
	}

	/**
	 * @return the latest heartbeat of the server of the given id, or null when there is none
	 */
	public synchronized FederatedData getLatestFederatedData(int serverId) {
		FederatedDataWorker worker = workers.get(Integer.valueOf(serverId));
		return worker == null ? null : worker.getLatestData();
	}

	/**
	 * @return the worker fetching the server, or null when it is not being fetched
	 */
	public synchronized FederatedDataWorker getWorker(Server server) {
		return getWorker(server.getId());
	}

	/**
	 * @return the worker fetching the server of the given id, or null when it is not being fetched
	 */
	public synchronized FederatedDataWorker getWorker(int serverId) {
		return workers.get(Integer.valueOf(serverId));
	}

	/**
	 * @return the outcome of the latest fetch of the server, {@link #STATUS_NOT_POLLED} when it is not
	 *         being fetched
	 */
	public synchronized int getPollStatus(int serverId) {
		FederatedDataWorker worker = workers.get(Integer.valueOf(serverId));
		return worker == null ? STATUS_NOT_POLLED : worker.getPollStatus();
	}

	/**
	 * @return the text shown for a poll status code
	 */
	public static String decodeWorkerStatus(int status) {
		switch (status) {
			case STATUS_OK:
				return "OK";
			case STATUS_CONNECTED:
				return "Connected";
			case STATUS_CONNECTION_FAILED:
				return "Connection failed";
			case STATUS_TIMEOUT:
				return "Timed out";
			case STATUS_WAITING:
				return "Waiting";
			case STATUS_FAILED:
				return "Failed";
			case STATUS_NOT_POLLED:
				return "Not polled";
			case STATUS_CONNECTING:
				return "Connecting";
			default:
				return "Unknown (" + status + ")";
		}
	}

	private void start(int index, String id, String name, String url, String suffix, String password,
			String pollInterval, String pollTimeout) {
		Integer serverId = parseId(id);
		if (serverId == null || url.length() == 0) {
			FusionReactor.log("Enterprise Dashboard: server entry " + index + " has no valid id or URL and is not fetched.");
			return;
		}
		// passwords are stored scrambled
		FederatedDataWorker worker = new FederatedDataWorker(serverId.intValue(), name, url, suffix,
				FusionReactor.writelog(password), parseLong(pollInterval), parseLong(pollTimeout));
		FederatedDataWorker old = workers.put(serverId, worker);
		if (old != null) {
			old.stop();
		}
		worker.start();
	}

	private static Integer parseId(String id) {
		try {
			return Integer.valueOf(id.trim());
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	private static long parseLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}
}
