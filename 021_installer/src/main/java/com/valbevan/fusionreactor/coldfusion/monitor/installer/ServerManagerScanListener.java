/*
 * Receives each ServerInfo found by a scan; ServerScan treats null as its end.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

interface ServerManagerScanListener {

    void serverFound(ServerInfo server);
}
