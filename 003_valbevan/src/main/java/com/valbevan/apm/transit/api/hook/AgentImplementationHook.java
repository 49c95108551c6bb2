package com.valbevan.apm.transit.api.hook;

import com.valbevan.apm.transit.api.ITransit;

/**
 * <p>
 * Place to store non-OSGi implementation hook for Transit instance.</p>
 *
 */
public abstract class AgentImplementationHook {

	/**
	 * A single static slot shared by every caller; it holds null until setTransit is called.
	 */
	private static ITransit transit;

	public static ITransit getTransit() {
		return transit;
	}

	/**
	 * Replaces any earlier instance; later getTransit calls see the new one.
	 */
	public static void setTransit( ITransit transit ) {
		AgentImplementationHook.transit = transit;
	}

}
