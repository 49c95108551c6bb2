package com.valbevan.fusionreactor.gcs.signal.api.responders;

import com.valbevan.fusionreactor.gcs.signal.api.messages.IRDatagramMessage;

import java.util.Map;
import java.util.UUID;

/**
 * Provides a way for messages to come back from a stream of temporal source of data i.e. a data generation watch point.
 * <p>The {@link #poll()} and {@link #add(Map)} method implementations must be thread safe (synchronized blocks are for
 * example suitable here).</p>
 */
public interface IImmediateCommandResponseStream {
	/**
	 * the constant used for unbounded data generation streams
	 */
	int UNBOUNDED = -1;

	/**
	 * indicates whether data generation has an upper bound
	 *
	 * @return <code>true</code> if the stream is bounded
	 * @see #getBounds()
	 */
	boolean isBounded();

	/**
	 * indicates the number of messages that will be generated when this stream is exhausted.
	 *
	 * @return UNBOUNDED for a stream that doesn't define a specific endpoint or the quantity this stream will generate
	 * at its end point.
	 * @see #isBounded()
	 */
	int getBounds();

	/**
	 * Closes the stream.
	 */
	void close();

	/**
	 * Closes the stream asynchronously.
	 */
	void closeAsynchronous();

	/**
	 * Indicates if the stream has closed
	 *
	 * @return <code>true</code> if either this stream has hit its max length of qty (if defined) or it has explicitly
	 * been closed by the consumer
	 */
	boolean isClosed();

	/**
	 * Gets the unique id of this stream
	 *
	 * @return the unique id of this stream
	 */
	UUID getId();

	/**
	 * Indicates if the stream is empty
	 *
	 * @return <code>true</code> if there are no more items in the stream
	 */
	boolean isEmpty();

	/**
	 * Indicates if this stream requires to flush to the backend at its next opportunity.
	 *
	 * @return <code>true</code> if the stream needs to be flushed
	 */
	boolean requiresFlush();

	/**
	 * Resets the timeout time of the Stream.
	 */
	void resetTimeoutTime();

	/**
	 * indicates if this stream has timed out
	 *
	 * @return <code>true</code> if this stream has timed out
	 * @see #resetTimeoutTime()
	 */
	boolean hasTimedOut();

	/**
	 * Indicates if the whole tracking transaction is over
	 *
	 * @return <code>true</code> if the whole transaction is over and we should start letting go of any tracking
	 * information for this stream
	 */
	boolean hasFinished();

	/**
	 * Adds data to the stream.
	 *
	 * @throws StreamClosedException if the stream has been closed
	 */
	boolean add(Map<String, Object> data) throws StreamClosedException;

	/**
	 * Takes the next message from the stream.
	 */
	IRDatagramMessage poll();

	/**
	 * Creates a message telling the backend why the stream was closed.
	 */
	IRDatagramMessage generateAdministrativeMessage(EStreamCloseReason reason);
}
