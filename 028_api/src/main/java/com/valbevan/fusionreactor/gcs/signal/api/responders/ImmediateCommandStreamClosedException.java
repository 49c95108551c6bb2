package com.valbevan.fusionreactor.gcs.signal.api.responders;

/** Thrown when an immediate command stream has been closed, carrying the reason. */
public class ImmediateCommandStreamClosedException extends Exception
{
	private final EStreamCloseReason reason;

	/**
	 * No message is passed to the superclass, so getMessage() returns null; the reason is exposed
	 * only through getReason() and toString().
	 */
	public ImmediateCommandStreamClosedException( EStreamCloseReason reason )
	{
		this.reason = reason;
	}

	public EStreamCloseReason getReason()
	{
		return reason;
	}

	@Override
	public String toString()
	{
		// Throws NullPointerException if built with a null reason.
		return reason.toString();
	}
}
