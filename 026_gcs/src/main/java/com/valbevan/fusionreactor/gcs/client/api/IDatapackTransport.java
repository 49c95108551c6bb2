package com.valbevan.fusionreactor.gcs.client.api;

import com.valbevan.fusionreactor.gcs.client.api.transport.manager.DTMQueueEntry;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportManager;

/**
 * A transport is one way of sending a datapack. The manager tries transports by priority and moves
 * to the next one when a result reports failure or blocking.
 */
public interface IDatapackTransport {
	/**
	 * Get the priority of this transport.
	 *
	 * <p>A higher priority transport will be used first (assuming not blocked).</p>
	 *
	 * @return The priority as an integer
	 */
	int getPriority();

	/**
	 * The transport type as a string.
	 *
	 * @return The name of this transport.
	 */
	String getName();

	/**
	 * handle the transport of a datapack.
	 *
	 * @param dtmQueueEntry
	 * @param transportManager
	 * @param maxAge
	 *
	 * @return A valid {@code IHandlingResult}.
	 */
	IHandlingResult handle(DTMQueueEntry dtmQueueEntry, IDatapackTransportManager transportManager, int maxAge);

	/**
	 * The endpoint this transport sends data too.
	 *
	 * @return An endpoint or NULL
	 */
	String getEndpoint();

	interface IHandlingResult {
		/**
		 * The state of this result
		 */
		enum EState {
			/**
			 * Each state carries a label for display, returned by asUserString.
			 */
			TRANSPORT_HANDLED_PURGE("Transferred"),
			TRANSPORT_FAILED_CONTINUE("Transfer Failed - Try Next Transport"),
			TRANSPORT_BLACKLISTED("Transport Blocked - Try Next Transport"),
			INDETERMINATE("Pending");
			;
			private String userString;

			EState(String userString) {
				this.userString = userString;
			}

			public String asUserString() {
				return userString;
			}
		}

		/**
		 * Sentinel embargo meaning the entry need not wait before reprocessing. Per
		 * getEmbargoTime, any negative value has the same meaning.
		 */
		long NO_EMBARGO = -1;

		/**
		 * Get the receipt from the transport handler.
		 *
		 * @return A string of some nature
		 */
		String getReceipt();

		/**
		 * The state of this handler.
		 *
		 * @return The state
		 */
		EState getState();

		/**
		 * The entry that was handled.
		 *
		 * @return The given entry
		 */
		DTMQueueEntry getEntry();

		/**
		 * The transport that generated this handling state
		 *
		 * @return The transport
		 */
		IDatapackTransport getTransport();

		/**
		 * The exception encountered when trying a transport, if any.
		 *
		 * @return A throwable, if any
		 */
		Throwable getException();

		/**
		 * <p>
		 * Retrieves the embargo time. This should be a point in time after which the entry
		 * should be reprocessed.
		 *
		 * @return Embargo time in ms since epoch <br>
		 * or a negative number (specifically {@code NO_EMBARGO}) to signify no embargo.
		 * Defaults to -1.
		 */
		long getEmbargoTime();
	}

	/**
	 * Mutable result holder. Fields that are not passed in stay null, the embargo defaults to
	 * NO_EMBARGO and the exception to null.
	 */
	class DefaultHandlingResult implements IHandlingResult {
		private EState state;
		private String receipt;
		private DTMQueueEntry entry;
		private long embargoTime = NO_EMBARGO;
		private IDatapackTransport transport;
		private Throwable exception = null;

		/**
		 * Runs the four-argument constructor first, then replaces the default embargo with the
		 * given one.
		 */
		public DefaultHandlingResult(EState state, String receipt, DTMQueueEntry entry, long embargoTime, IDatapackTransport transport) {
			this(state, receipt, entry, transport);
			this.embargoTime = embargoTime;
		}

		public DefaultHandlingResult(EState state, String receipt, DTMQueueEntry entry, IDatapackTransport transport) {
			this.state = state;
			this.receipt = receipt;
			this.entry = entry;
			this.transport = transport;
		}

		/**
		 * Only the state is set here. Receipt, entry and transport stay null, so callers of
		 * getEntry or getTransport must allow for null.
		 */
		public DefaultHandlingResult(EState state) {
			this.state = state;
		}

		@Override
		public IDatapackTransport getTransport() {
			return transport;
		}

		@Override
		public Throwable getException() {
			return exception;
		}

		public void setException(Throwable exception) {
			this.exception = exception;
		}

		@Override
		public long getEmbargoTime() {
			return embargoTime;
		}

		public void setState(EState state) {
			this.state = state;
		}

		public void setReceipt(String receipt) {
			this.receipt = receipt;
		}

		public void setEntry(DTMQueueEntry entry) {
			this.entry = entry;
		}

		public void setEmbargoTime(long embargoTime) {
			this.embargoTime = embargoTime;
		}

		@Override
		public EState getState() {
			return state;
		}

		@Override
		public String getReceipt() {
			return receipt;
		}

		@Override
		public DTMQueueEntry getEntry() {
			return entry;
		}

		@Override
		public String toString() {
			// Leaves out entry, transport and exception, so log output shows only state, receipt
			// and embargo.
			return "DefaultHandlingResult{" +
				   "state=" + state +
				   ", receipt='" + receipt + '\'' +
				   ", embargoTime=" + embargoTime +
				   '}';
		}

		public void setTransport(IDatapackTransport transport) {
			this.transport = transport;
		}
	}
}
