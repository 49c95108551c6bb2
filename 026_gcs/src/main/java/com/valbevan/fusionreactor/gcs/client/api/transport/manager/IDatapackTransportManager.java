package com.valbevan.fusionreactor.gcs.client.api.transport.manager;

import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.List;

/**
 * Coordinates transports for datapacks. It queues packs, records handling results and exposes
 * status for debug pages.
 */
public interface IDatapackTransportManager {
	/**
	 * Transport this datapack
	 *
	 * @param message
	 * @param pack
	 */
	void transport(DatapackMessage message, Datapack pack);

	/**
	 * report a state that was observed during async handling of the transport. this will in general allow the pack to be purged from the
	 * index.
	 *
	 * @param transport that was used for failure state
	 */
	void reportAsyncState(IDatapackTransport transport, IDatapackTransport.IHandlingResult handlingResult,
						  IDatapackTransportLogManager.ELogEntryType logEntryType);

	/**
	 * debuging section
	 *
	 * @param pageBuilder
	 * @param page
	 */
	List<Section> debugSections(PageBuilder pageBuilder, PageContributorImpl page);

	/**
	 * Report back the last pack's state
	 *
	 * @return True if last successful
	 */
	boolean lastPackSuccessful();

	/**
	 * Report back the contents of the last failed request to be processed.
	 *
	 * @param endpoint
	 */
	String getLastPack(String endpoint);

	/**
	 * Report back the number of entries queued for processing
	 *
	 * @return The size of the queue
	 */
	long getQueueDepth();

    /**
     * This method is to be used to periodically check if the transport manager is blocked from sending messages and
     * how it should be handled.
     *
     * @return How much longer the manager is embargoed, NO_EMBARGO (-1) if not blocked
     */
	long embargoedUntil();

	/**
	 * Kept apart from the last failed result so that one outcome does not overwrite the other.
	 */
	IDatapackTransport.IHandlingResult getLastGoodPackResult();

	IDatapackTransport.IHandlingResult getLastFailedPackResult();

	/**
	 * getLastPack takes one of these endpoints as its key.
	 */
	List<String> getAllEndpoints();

}
