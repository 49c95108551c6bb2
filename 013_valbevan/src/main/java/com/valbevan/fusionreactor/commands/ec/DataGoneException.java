package com.valbevan.fusionreactor.commands.ec;

/**
 * Thrown by the Enterprise controller when it is unable to retrieve data from
 * a remote server.
 * 
 */
public class DataGoneException extends Exception
{

	/**
	 * Instantiates a new exception.
	 */
	public DataGoneException()
	{
		super();
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public DataGoneException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param message
	 *            the message
	 */
	public DataGoneException(String message)
	{
		super(message);
	}

	/**
	 * Instantiates a new exception.
	 * 
	 * @param cause
	 *            the cause
	 */
	public DataGoneException(Throwable cause)
	{
		// Wrapping a cause keeps the original failure available through getCause() for callers
		// that report why remote data could not be fetched.
		super(cause);
	}

}
