package com.valbevan.fusionreactor.gcs.signal.api.responders;

/**
 * these transport options define a list of options that fine tune the transport of the message.
 */
public enum EMessageTransportOption {
	/**
	 * Designates that this message should not be stored.
	 */
	NO_STORE,

	/**
	 * Designates that this message forms the head of a datagram stream.
	 */
	DG_STREAM_HEAD
}
