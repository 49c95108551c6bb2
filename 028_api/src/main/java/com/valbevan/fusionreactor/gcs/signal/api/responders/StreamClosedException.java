package com.valbevan.fusionreactor.gcs.signal.api.responders;

/** Thrown when data is added to a stream that has been closed. */
public class StreamClosedException extends Exception
{
	/**
	 * The message describes the closed stream that rejected the added data.
	 */
	public StreamClosedException( String message)
	{
		super(message);
	}

}
