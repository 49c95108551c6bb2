/*
 * Receives each ColdFusion server found, then null when the scan completes.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

public interface ServerScanListener {

	void cfServerFound(CFServerInfo server);
}
