package com.valbevan.fusionreactor.gcs.signal.api.responders;

/**
 * Creates response streams.
 */
public interface IImmediateCommandStreamResponseFactory
{
	/**
	 * Gets a response stream.
	 * @param sourceId the id of the source message stream
	 * @return the response stream
	 */
	IImmediateCommandResponseStream getStreamResponse( String sourceId );

	/**
	 * Gets a response stream with the given bounds.
	 * @param sourceId the id of the stream to retrieve
	 * @param bounds the number of messages the response stream will hold.
	 * @return the response stream
	 */
	IImmediateCommandResponseStream getStreamResponse( String sourceId, int bounds );
}
