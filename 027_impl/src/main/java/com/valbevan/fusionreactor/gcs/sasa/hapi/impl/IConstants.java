package com.valbevan.fusionreactor.gcs.sasa.hapi.impl;

/**
 * Constants used by the HAPI Transport
 *
 */
public interface IConstants {

	/**
	 * Priority reported to the transport manager through getPriority.
	 */
	public static final int DP_TRANSPORT_PRIO = 18;
	public static final String DP_TRANSPORT_NAME = "HAPI-Datapack-Transport";

	public static final String LOG_PREFIX = "GCS-SASA/HAPITransport";

	public static final String DEFAULT_HAPI_ADDRESS = "https://api.fusionreactor.io";
	/**
	 * Appended to the base address, after trailing slashes are removed, to form the ingest URL.
	 */
	public static final String DEFAULT_HAPI_STEM = "/api/v1/ingest";

	// System property that overrides the HAPI address.
	public static final String CONFIG_HAPI_ADDRESS = "fr.sasa.hapi.address";

	// System property that keeps the HAPI connector from activating.
	public static final String CONFIG_HAPI_INHIBIT = "fr.sasa.hapi.inhibit";

	public static final int DEFAULT_HTTP_TIMEOUT = 10000;
}
