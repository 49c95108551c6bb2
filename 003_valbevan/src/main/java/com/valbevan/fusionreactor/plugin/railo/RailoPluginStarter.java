/*
 * Starts a plugin bundle once both init has built an instance and start has been called, in either
 * order; the static start flag and the latest instance join the two paths.
 */
package com.valbevan.fusionreactor.plugin.railo;

import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;

public class RailoPluginStarter {

	private static RailoPluginStarter instance;
	private static boolean start = false;
	private final Object bundle;
	private final IPluginStarter starter;
	private boolean started = false;

	public RailoPluginStarter(final Object bundle, final IPluginStarter starter) {
		this.bundle = bundle;
		this.starter = starter;
		instance = this;
		if (start) {
			startBundle();
		}
	}

	public static void start() {
		start = true;
		if (instance != null) {
			instance.startBundle();
		}
	}

	private void startBundle() {
		if (started) {
			return;
		}
		try {
			starter.start(bundle);
			// Set only after success, so a failed start leaves the bundle open to a later attempt.
			this.started = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void init(final Object bundle, final IPluginStarter starter) {
		new RailoPluginStarter(bundle, starter);
	}

}
