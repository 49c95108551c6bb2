package com.valbevan.fusionreactor.gcs.signal.api.responders;

/**
 * Defines the reason for the stream being closed
 */
public enum EStreamCloseReason
{
    /**
	 * The stream timed out
	 */
	STREAM_TIMED_OUT( "STREAM_TIMEOUT" ),
	/**
	 * The stream was full
	 */
	STREAM_FULL( "STREAM_END" ),
	/**
	 * The stream was closed
	 */
	STREAM_CLOSE( "STREAM_END" );

	/**
	 * Text sent as the reason; STREAM_FULL and STREAM_CLOSE share "STREAM_END", so they cannot be
	 * told apart from it.
	 */
	private String string;

    EStreamCloseReason( String reason )
	{
		this.string = reason;
	}

    @Override
		public String toString()
		{
			return string;
    }
}
