package com.valbevan.fusionreactor.plugin.probi;

/**
 * Registered by the probe engine while it runs, so that components which need the sampled metrics
 * can require this service and start only once the engine is there.
 */
public interface IProbiAvailabilityHook {
}
