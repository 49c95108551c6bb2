/*
 * A logging abstraction that takes a java.util.logging level, a message and, optionally, an
 * exception.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils;

import java.util.logging.Level;

public interface ICloudWatchLogger
{

	public abstract void log( Level level, String message );

	public abstract void log( Level level, String message, Exception e );

}
